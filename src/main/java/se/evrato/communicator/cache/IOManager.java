/*
 * Static helpers that read and write strings and serialized objects in the app's private internal
 * files through the Context. Failures are swallowed: writes log or print the error and return
 * normally, and reads return null, so callers can tell a missing or unreadable file only by a null
 * result.
 */
package se.evrato.communicator.cache;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;

import se.evrato.util.LogUtil;

public class IOManager {
    private static final String TAG = IOManager.class.getSimpleName();
	
	public static void writeToFile(Context context, String fileName, String contentToWrite){
		FileOutputStream fos = null ;
		OutputStreamWriter osw = null;
		
		try {
			// MODE_PRIVATE replaces any existing file of that name and keeps it private to this
			// app.
			fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			osw = new OutputStreamWriter(fos);
			osw.write(contentToWrite);
			osw.flush();
		} catch (Exception e) {

		} finally {
			try {
				if (osw != null) {
					osw.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


    public static void writeObjectToFile(Context context, String fileName, Object data){
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		
		try {
			fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			// Throws if data cannot be serialized; that failure is only logged.
			oos.writeObject(data);
			oos.flush();
		} catch (Exception e) {
            LogUtil.e(TAG, "Failed writing object to " + fileName, e);
		} finally {
			try {
				oos.close();
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public static String readFromFile(Context context, String fileName){
		String res = null;

		// getFileStreamPath resolves the name in the same private directory that openFileInput
		// reads from, so the existence check matches the later open.
		File f = context.getFileStreamPath(fileName);
		
		if(!f.exists()) {
			return null;
		}
		
		// The bytes are decoded once at the end, so a character split between two reads stays whole.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int readBytes = 0;
	    BufferedInputStream buf = null;
		 
		try {
			buf = new BufferedInputStream(context.openFileInput(fileName));
			while((readBytes = buf.read(buffer)) != -1) {
				bytes.write(buffer, 0, readBytes);
			}
			// Decodes the collected bytes with the platform default charset.
			res = bytes.toString();
		} catch (Exception e) {

		} finally {
			try {
				if (buf != null) {
					buf.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
		
		return res;
	}

	/**
	 * A missing file returns null at once; a file that exists but fails to deserialize also
	 * returns null, after logging.
	 */
	public static Object readObjectFromFile(Context context, String fileName) throws IOException{
		Object res = null;
		
		Context appCtx = context.getApplicationContext();
		
		File f = appCtx.getFileStreamPath(fileName);
		
		if(!f.exists()) {
			return null;
		}

		ObjectInputStream ois = null;		
		try {
			ois = new ObjectInputStream(appCtx.openFileInput(fileName));
			res = ois.readObject();
		} catch (Exception e) {
            LogUtil.e(TAG, "Failed reading object from " + fileName, e);
		} finally {
			try {
				ois.close();
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
		
		return res;
	}
	
	public static void deleteFile(Context context, String filename){
		// The boolean result of deleteFile is ignored, so a missing file passes silently.
		context.deleteFile(filename);
	}

}
