package com.rennenor.leatherbeds.util;

import android.os.Environment;
import android.util.Log;

import com.rennenor.leatherbeds.activity.CustomPDFViewerActivity;
import com.rennenor.leatherbeds.model.PdfInfo;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class OnecomsOfflineDataManager {

	private static final String FILE_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/pdfReader/";
	
	private static OnecomsOfflineDataManager singleInstance = new OnecomsOfflineDataManager();
	
	private OnecomsOfflineDataManager(){
	}
	public static OnecomsOfflineDataManager getSingleInstance(){
		
		return singleInstance;
	}	
	
	public synchronized void saveDataAsOfflineForTab(ArrayList<PdfInfo[]> pdfInfo) {
		try {
			CustomPDFViewerActivity.LOG.debug("Enter in saveDataAsOfflineForTab()");
			FileOutputStream fileOut = new FileOutputStream(FILE_PATH+"magazinesForTab.ser");
			ObjectOutputStream objectOut = new ObjectOutputStream(fileOut);
			objectOut.writeObject(pdfInfo);
			objectOut.close();
			fileOut.close();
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
		try {
			CustomPDFViewerActivity.LOG.debug("Enter in getOfflineDataForTab()");
			FileInputStream fileIn = new FileInputStream(FILE_PATH+"magazinesForTab.ser");
			ObjectInputStream objectIn = new ObjectInputStream(fileIn);
			magazinesList = (ArrayList<PdfInfo[]>) objectIn.readObject();
			objectIn.close();
			fileIn.close();
			if(magazinesList == null){
				magazinesList = new ArrayList<PdfInfo[]>(0);
				CustomPDFViewerActivity.LOG.debug("Exit from getOfflineDataForTab()");
			}
		} catch (IOException e) {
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

	public synchronized void saveDataAsOfflineForPhone(ArrayList<PdfInfo> pdfInfo) {

		try {
			CustomPDFViewerActivity.LOG.debug("Enter in saveDataAsOfflineForPhone()");
			FileOutputStream fileOut = new FileOutputStream(FILE_PATH+"magazinesForPhone.ser");
			ObjectOutputStream objectOut = new ObjectOutputStream(fileOut);
			objectOut.writeObject(pdfInfo);
			objectOut.close();
			fileOut.close();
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
		try {
			CustomPDFViewerActivity.LOG.debug("Enter in getOfflineDataForPhone()");
			FileInputStream fileIn = new FileInputStream(FILE_PATH+"magazinesForPhone.ser");
			ObjectInputStream objectIn = new ObjectInputStream(fileIn);
			magazinesList = (ArrayList<PdfInfo>) objectIn.readObject();
			objectIn.close();
			fileIn.close();
			if(magazinesList == null){
				magazinesList = new ArrayList<PdfInfo>(0);
				CustomPDFViewerActivity.LOG.debug("Exit from getOfflineDataForPhone()");
			}
		} catch (IOException e) {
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
