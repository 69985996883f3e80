package com.lanrodex.androidvoicemail;

import android.app.Application;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class AndroidVoicemailApp extends Application {

	private DataStorage data;
	
	final private static String TAG = "Voicemail";

	/**
	 * Loaded lazily, and synchronized so concurrent callers share one instance. With no save file,
	 * or when reading or casting it fails, a fresh, empty DataStorage is returned.
	 */
	public synchronized DataStorage data()
	{
		if (data == null) {
			try {
				String path = getStoredDataPath();
				File f = new File(path);
				if (f.exists()) {
					ObjectInputStream ois = new ObjectInputStream(new FileInputStream(
							f));
					data = (DataStorage) ois.readObject();
					ois.close();
					Log.d(TAG,"DataStorage restored from " + path);
				} else {
					data = new DataStorage();
					Log.d(TAG,"No data restored. DataStorage empty at " + path + ".");
				}
			} catch (Exception ex) {
				Log.e(TAG,"Error:" + ex.getMessage());
				data = new DataStorage();
			}
		}
		return data;
	}
	
	/**
	 * Overwrites save.bin with the whole serialized object and returns false if any step throws.
	 * The store is loaded first, so a sync before any read keeps what save.bin held.
	 */
	public synchronized boolean syncData() {
		boolean result = false;
		data();

		String path = getStoredDataPath();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(
					new File(path)));
			oos.writeObject(data);
			oos.flush();
			oos.close();
			result = true;
			Log.d(TAG,"DataStorage saved to: " + path);
			Log.d(TAG,"Saved " + data.SMSCount() + " sms");
		} catch (Exception ex) {
			Log.e(TAG,"Error:" + ex.getMessage());
			ex.printStackTrace();
		}
		return result;
	}
	
	private String getStoredDataPath() {
		// <filesDir>/save.bin; the same path is read by data() and written by syncData().
		return this.getFilesDir() + "/save.bin";
	}
	
}
