/*
 * Holds one advertisement's fields, set only by the constructor and read through getters;
 * FullScreenDialog shows type "2" entries whose image file exists.
 */
package com.rennenor.leatherbeds.model;

/**
 * An advertisement from the server: a banner ("1") or a full-screen ("2") image with a link.
 */
public class Advertisement {

	private String image;
	private String link;
	private String type;
	/**
	 * FullScreenDialog passes this to Color.parseColor, so it must be a colour string that method
	 * accepts, such as #RRGGBB.
	 */
	private String bgColor;
	private String advertisementId;

	public Advertisement(String image, String link, String type, String modified, String bgColor, String advertisementId) {
		this.image = image;
		this.link = link;
		this.type = type;
		this.bgColor = bgColor;
		this.advertisementId = advertisementId;
	}

	public String getImage() {
		return image;
	}

	public String getLink() {
		return link;
	}

	public String getType() {
		return type;
	}

	public String getBgColor() {
		return bgColor;
	}

	public String getAdvertisementId() {
		return advertisementId;
	}
}
