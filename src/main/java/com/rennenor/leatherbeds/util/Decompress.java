/*
 * Unpacks a zip into a folder: unzip reads the entries in order, makes a folder for each directory
 * entry and copies each file entry's bytes straight from the zip stream.
 */
package com.rennenor.leatherbeds.util;

import com.rennenor.leatherbeds.activity.CustomPDFViewerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

/**
 * Unpacks an edition's zip file, folders included, into the given location; an entry that would land outside
 * it stops the unpacking.
 */
public class Decompress {
	private String zipFile;
	private String location;

	public Decompress(String zipFile, String location) {
		this.zipFile = zipFile;
		this.location = location;
	}

	public void unzip() {
		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile))) {
			// The trailing separator keeps a sibling folder such as "ed2" from passing the check
			// for "ed".
			String folder = new File(location).getCanonicalPath() + File.separator;
			ZipEntry ze;
			while ((ze = zin.getNextEntry()) != null) {
				File f = new File(location, ze.getName());
				// The canonical path resolves "..", so an entry like "../x.pdf" fails here; files
				// already written stay.
				if (!f.getCanonicalPath().startsWith(folder)) {
					throw new IOException("Entry outside the edition's folder: " + ze.getName());
				}
				if (ze.isDirectory()) {
					f.mkdirs();
				} else {
					// copyToFile leaves the zip stream open, so the loop can go on to the next
					// entry.
					FileUtils.copyToFile(zin, f);
				}
			}
		} catch (IOException e) {
			// Failures are only logged, so the caller can't tell the unpacking stopped partway.
			CustomPDFViewerActivity.LOG.error("Decompress....Exception while unzipping " + zipFile, e);
		}
	}
}
