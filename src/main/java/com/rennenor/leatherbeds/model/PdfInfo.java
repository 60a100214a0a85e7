package com.rennenor.leatherbeds.model;

import com.rennenor.leatherbeds.constants.Constants;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * One edition of the bookshelf as the server lists it, and where it is kept once downloaded
 * (a PDF as PDF_LOCAL_PATH + name + productId + ".pdf", a zip unpacked into PDF_LOCAL_PATH + its file name without extension).
 */
public class PdfInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String productId, name, identifier, modifiedDate, pdfFileServerPath, price, isLandscape, pdfTimestamp, imageTimestamp, imageString, absolutePath;
	private boolean isZip, isDownloaded, encrypted, isDelete;

	public PdfInfo(String productId, String name, String identifier, String modified, String pdfFile, String price,
			String isLandscape, String pdfUpdatedTimestamp, String imageUpdatedTimestamp) {
		this.productId = productId;
		this.name = name;
		this.identifier = identifier;
		this.modifiedDate = modified;
		this.pdfFileServerPath = pdfFile;
		this.price = price;
		this.isLandscape = isLandscape;
		this.pdfTimestamp = pdfUpdatedTimestamp;
		this.imageTimestamp = imageUpdatedTimestamp;
		isZip = !pdfFile.endsWith(".pdf");
		onDisk();
	}

	// the offline copy may be older than the files: look again
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		onDisk();
	}

	// what is on disk was encrypted by the download
	private void onDisk() {
		setIsDownloaded();
		encrypted = isDownloaded;
	}

	private File localFile() {
		String file = pdfFileServerPath.substring(pdfFileServerPath.lastIndexOf('/') + 1).replaceFirst("[.][^.]+$", "");
		return new File(Constants.PDF_LOCAL_PATH + (isZip ? file + "/" + file : name + productId) + ".pdf");
	}

	/** Looks under Constants.PDF_LOCAL_PATH for the edition's PDF and takes its path. */
	public void setIsDownloaded() {
		File f = localFile();
		absolutePath = f.getAbsolutePath();
		setIsDownloaded(f.exists());
	}

	public void setIsDownloaded(boolean isDownloaded) {
		this.isDownloaded = isDownloaded;
		if (!isDownloaded)
			encrypted = false;
	}

	/** What a delete removes: the unpacked folder of a zip, or the PDF. */
	public String getZipPath() {
		File f = localFile();
		return isZip ? f.getParent() : f.getAbsolutePath();
	}

	public boolean isFree() {
		return price == null || price.trim().matches("0*([.,]0*)?");
	}

	/** True when there is nothing left to encrypt: the edition's file is encrypted or not there. */
	public boolean isEncrypted() {
		return encrypted || !isDownloaded;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public String getProductId() {
		return productId;
	}

	public String getName() {
		return name;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getModifiedDate() {
		return modifiedDate;
	}

	public String getPdfFileServerPath() {
		return pdfFileServerPath;
	}

	public String getPrice() {
		return price;
	}

	/** The server's isLandscape value ("1" landscape, "0" portrait), the viewer's "isLandscape" extra. */
	public String getIsLandscape() {
		return isLandscape;
	}

	public String getPdfTimestamp() {
		return pdfTimestamp;
	}

	public void setPdfTimestamp(String pdfTimestamp) {
		this.pdfTimestamp = pdfTimestamp;
	}

	public void setImageString(String imageString) {
		this.imageString = imageString;
	}

	public String getAbsolutePath() {
		return absolutePath;
	}

	public void setAbsolutePath(String absolutePath) {
		this.absolutePath = absolutePath;
	}

	public boolean getIsZip() {
		return isZip;
	}

	public void setIsZip(boolean isZip) {
		this.isZip = isZip;
	}

	public boolean isDownloaded() {
		return isDownloaded;
	}

	public boolean getIsDelete() {
		return isDelete;
	}

	public void setIsDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}
}
