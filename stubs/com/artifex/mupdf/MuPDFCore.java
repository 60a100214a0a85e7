// Stand-in for MuPDF's native renderer (MuPDFCore over libmupdf through JNI), with the calls the viewer makes:
// Apache PDFBox opens, measures and draws the pages and reads their link annotations.
// Sizes and link areas are in page units (points) with the origin at the page's top left.
package com.artifex.mupdf;

import android.graphics.Bitmap;
import android.graphics.PointF;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MuPDFCore {
	/** Width of the page last sized by getPageSize: where the right page of a spread starts. */
	public float pageWidth;
	private final PDDocument doc;
	private final PDFRenderer renderer;
	private final boolean landscape;

	/** Throws when the file can't be opened as a PDF with pages. */
	public MuPDFCore(String filename) throws Exception {
		doc = Loader.loadPDF(new File(filename));
		renderer = new PDFRenderer(doc);
		if (doc.getNumberOfPages() == 0) {
			doc.close();
			throw new Exception("No pages in " + filename);
		}
		PointF size = getPageSize(0);
		landscape = size.x > size.y;
	}

	public synchronized int countPages() {
		return doc.getNumberOfPages();
	}

	public synchronized PointF getPageSize(int page) {
		PDRectangle box = doc.getPage(page).getCropBox();
		pageWidth = box.getWidth();
		return new PointF(box.getWidth(), box.getHeight());
	}

	/** The magazine's pages are wider than high (judged by the first page). */
	public boolean isPDFLandscapeMode() {
		return landscape;
	}

	/** Draws the patch (patchX, patchY, patchW, patchH) of the page scaled to pageW x pageH into bm's top left. */
	public synchronized void drawPage(Bitmap bm, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
		int w = Math.min(patchW, bm.getWidth()), h = Math.min(patchH, bm.getHeight());
		if (w <= 0 || h <= 0 || doc.getDocument().isClosed())
			return;
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.translate(-patchX, -patchY);
		PDRectangle box = doc.getPage(page).getCropBox();
		try {
			renderer.renderPageToGraphics(page, g, pageW / box.getWidth(), pageH / box.getHeight());
		} catch (IOException e) {
			e.printStackTrace();
		}
		g.dispose();
		bm.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
	}

	/** The page's link annotations with a URI, the URI as pageUrl. */
	public synchronized LinkInfo[] getPageLinks(int page) {
		ArrayList<LinkInfo> links = new ArrayList<LinkInfo>();
		if (doc.getDocument().isClosed())
			return new LinkInfo[0];
		PDRectangle box = doc.getPage(page).getCropBox();
		try {
			for (PDAnnotation a : doc.getPage(page).getAnnotations()) {
				PDAction action = a instanceof PDAnnotationLink ? ((PDAnnotationLink) a).getAction() : null;
				String uri = action instanceof PDActionURI ? ((PDActionURI) action).getURI() : null;
				if (uri == null)
					continue;
				PDRectangle r = a.getRectangle();
				links.add(new LinkInfo(r.getLowerLeftX() - box.getLowerLeftX(), box.getUpperRightY() - r.getUpperRightY(),
						r.getUpperRightX() - box.getLowerLeftX(), box.getUpperRightY() - r.getLowerLeftY(), uri));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return links.toArray(new LinkInfo[links.size()]);
	}

	/** Closes the file; pages still being drawn for the closed viewer are left blank. */
	public synchronized void onDestroy() {
		try {
			doc.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
