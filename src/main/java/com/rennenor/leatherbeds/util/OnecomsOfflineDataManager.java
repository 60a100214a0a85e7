/*
 * Caches the edition lists on external storage so the app can show them without a network. Each
 * list is written whole with Java serialization into its own file under the pdfReader folder: the
 * tablet layout stores rows as PdfInfo arrays, and the phone layout stores single PdfInfo objects.
 * Reads go through a filtering stream that rejects any class other than those three. Every save
 * and load is synchronized on the one eager instance, so they run one at a time within the
 * process.
 */
package com.rennenor.leatherbeds.util;

import android.os.Environment;
import android.util.Log;

import com.rennenor.leatherbeds.activity.CustomPDFViewerActivity;
import com.rennenor.leatherbeds.model.PdfInfo;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;

public class OnecomsOfflineDataManager {

	/**
	 * Resolved once when the class loads, so later changes to the storage location are not seen;
	 * the trailing slash lets file names be appended directly.
	 */
	private static final String FILE_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/pdfReader/";
	
	/**
	 * Created when the class loads, so getSingleInstance needs no locking and never returns null.
	 */
	private static OnecomsOfflineDataManager singleInstance = new OnecomsOfflineDataManager();
	
	private OnecomsOfflineDataManager(){
	}
	public static OnecomsOfflineDataManager getSingleInstance(){
		
		return singleInstance;
	}	

	// The cache files lie in shared storage: read back only the lists of editions that were saved there
	private static class OfflineDataInputStream extends ObjectInputStream {
		OfflineDataInputStream(InputStream in) throws IOException {
			super(in);
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			// The check compares exact class names: a stream naming java.util.HashMap, or a
			// subclass of ArrayList, gets InvalidClassException, which the readers catch as an
			// IOException.
			String name = desc.getName();
			if (!name.equals(ArrayList.class.getName()) && !name.equals(PdfInfo.class.getName())
					&& !name.equals(PdfInfo[].class.getName()))
				throw new InvalidClassException(name, "not an offline edition");
			return super.resolveClass(desc);
		}
	}
	
	/**
	 * Overwrites magazinesForTab.ser with the whole list; on an I/O failure, such as a missing
	 * pdfReader folder, it logs the failure and returns without throwing.
	 */
	public synchronized void saveDataAsOfflineForTab(ArrayList<PdfInfo[]> pdfInfo) {
		CustomPDFViewerActivity.LOG.debug("Enter in saveDataAsOfflineForTab()");
		try (FileOutputStream fileOut = new FileOutputStream(FILE_PATH+"magazinesForTab.ser");
				ObjectOutputStream objectOut = new ObjectOutputStream(fileOut)) {
			objectOut.writeObject(pdfInfo);
			CustomPDFViewerActivity.LOG.debug("Exit from saveDataAsOfflineForTab()");
		} catch (IOException e) {
			Log.e("OneComsOfflineManager","saving data in offline mode for tab");
			CustomPDFViewerActivity.LOG.error("OneComsOfflineManager.....saving data in offline mode for tab");
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	public synchronized ArrayList<PdfInfo[]> getOfflineDataForTab() {
		ArrayList<PdfInfo[]> magazinesList = null;
		CustomPDFViewerActivity.LOG.debug("Enter in getOfflineDataForTab()");
		try (FileInputStream fileIn = new FileInputStream(FILE_PATH+"magazinesForTab.ser");
				ObjectInputStream objectIn = new OfflineDataInputStream(fileIn)) {
			magazinesList = (ArrayList<PdfInfo[]>) objectIn.readObject();
			// A file holding a serialized null still yields an empty list, so callers never
			// receive null.
			if(magazinesList == null){
				magazinesList = new ArrayList<PdfInfo[]>(0);
				CustomPDFViewerActivity.LOG.debug("Exit from getOfflineDataForTab()");
			}
		} catch (IOException e) {
			// A missing file, a corrupt stream or a rejected class all give an empty list with
			// capacity 0, so a first run just shows nothing cached.
			magazinesList = new ArrayList<PdfInfo[]>(0);
			Log.e("OneComsOfflineManager","getting data in offline mode for tab");
			CustomPDFViewerActivity.LOG.error("OneComsOfflineManager.....getting data in offline mode for tab");
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			magazinesList = new ArrayList<PdfInfo[]>(0);
			Log.e("OneComsOfflineManager","getting data in offline mode for tab");
			CustomPDFViewerActivity.LOG.error("OneComsOfflineManager....getting data in offline mode for tab");
			e.printStackTrace();
		}
		return magazinesList;
	}

	/**
	 * Same as the tablet save, but it writes a flat list of PdfInfo to magazinesForPhone.ser, so
	 * the two layouts never overwrite each other's cache.
	 */
	public synchronized void saveDataAsOfflineForPhone(ArrayList<PdfInfo> pdfInfo) {

		CustomPDFViewerActivity.LOG.debug("Enter in saveDataAsOfflineForPhone()");
		try (FileOutputStream fileOut = new FileOutputStream(FILE_PATH+"magazinesForPhone.ser");
				ObjectOutputStream objectOut = new ObjectOutputStream(fileOut)) {
			objectOut.writeObject(pdfInfo);
			CustomPDFViewerActivity.LOG.debug("Exit from saveDataAsOfflineForPhone()");
		} catch (IOException e) {	
			Log.e("OneComsOfflineManager","saving data in offline mode for phone");
			CustomPDFViewerActivity.LOG.error("OneComsOfflineManager....saving data in offline mode for phone");
			e.printStackTrace();
		}
		
	}

	@SuppressWarnings("unchecked")
	public synchronized ArrayList<PdfInfo> getOfflineDataForPhone() {
		ArrayList<PdfInfo> magazinesList = null;
		CustomPDFViewerActivity.LOG.debug("Enter in getOfflineDataForPhone()");
		try (FileInputStream fileIn = new FileInputStream(FILE_PATH+"magazinesForPhone.ser");
				ObjectInputStream objectIn = new OfflineDataInputStream(fileIn)) {
			// The filter also admits PdfInfo[], so a file holding arrays would pass here and fail
			// only when an element is used as a PdfInfo.
			magazinesList = (ArrayList<PdfInfo>) objectIn.readObject();
			if(magazinesList == null){
				magazinesList = new ArrayList<PdfInfo>(0);
				CustomPDFViewerActivity.LOG.debug("Exit from getOfflineDataForPhone()");
			}
		} catch (IOException e) {
			// Read failures are logged, and an empty list is returned in place of an exception.
			Log.e("OneComsOfflineManager","getting data in offline mode for phone");
			CustomPDFViewerActivity.LOG.error("OneComsOfflineManager.....getting data in offline mode for phone");
			magazinesList = new ArrayList<PdfInfo>(0);
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			Log.e("OneComsOfflineManager","getting data in offline mode for phone");
			CustomPDFViewerActivity.LOG.error("OneComsOfflineManager.....getting data in offline mode for phone");
			magazinesList = new ArrayList<PdfInfo>(0);
			e.printStackTrace();
		}
		return magazinesList;
	}
}
