/*
 * Manages files in the app's external cache directory. It deletes or ages out cached files, writes
 * and reads serialized objects by file name, and builds MD5 hex names. Every method looks up
 * Context.getExternalCacheDir() on each call. When no directory is available it does nothing:
 * reads return null, the existence check returns false and the outdated check returns true. I/O
 * errors are printed, not thrown.
 */
package com.cc.myfeeds.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.util.Log;

import com.cc.myfeeds.ui.globals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;

public class SDUtil {

	private static SDUtil mSDUtilSingleton;
	public static boolean mExternalStorageAvailable = false;
    public static boolean mExternalStorageWriteable = false;
    static BroadcastReceiver mExternalStorageReceiver;
    public static BroadcastReceiver mSDCardMountEventReceiver = null;
	
	/**
	 * Lazily creates a single shared instance. Synchronization keeps two threads from each
	 * creating one. All the other methods are static, so callers need no instance.
	 */
	public static synchronized SDUtil instance() {
		if (mSDUtilSingleton == null) {
			mSDUtilSingleton = new SDUtil();
		}
		return mSDUtilSingleton;
	}
	
/**
 * Deletes only the direct entries of the cache directory. A subdirectory that is not empty fails
 * to delete, and nothing reports it.
 */
public static void emptySDCache(Context ctx) {
		
		try {
			File externalCacheDir = ctx.getExternalCacheDir();
			if (externalCacheDir != null) {
				File f = new File(externalCacheDir.getAbsolutePath());
				
				File[] files = f.listFiles();
				 for(int i = 0; i < files.length; i++){
					 File delFile = files[i];
					 delFile.delete();
				 }
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	 }

	 /**
	  * An entry is removed when its last-modified time is more than globals.SD_CACHE_RECYCLE_TIME
	  * milliseconds in the past. Like emptySDCache, it does not go into subdirectories.
	  */
	 public static void cleanSDCache(Context ctx) {
	 
		try {
			File externalCacheDir = ctx.getExternalCacheDir();
			if (externalCacheDir != null) {
				File f = new File(externalCacheDir.getAbsolutePath());
				 
				Calendar c = Calendar.getInstance();
				long now = c.getTimeInMillis();
				File[] files = f.listFiles();
				for(int i = 0; i < files.length; i++){
					File delFile = files[i];
					long fileDate = delFile.lastModified();
					// delete files older than one week
					if (now - fileDate > globals.SD_CACHE_RECYCLE_TIME) {
						delFile.delete();
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	 }

	 /**
	  * The hex string drops leading zeros, so padding keeps the result at 32 characters. A digest
	  * starting with byte 0x0A gives 31 hex digits, and one "0" is added in front. The result is
	  * null only if MD5 is unavailable.
	  */
	 public static String getMd5Hash(String input) {
		String ret = null;
		try {
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        byte[] messageDigest = md.digest(input.getBytes());
	        BigInteger number = new BigInteger(1, messageDigest);
	        String md5 = number.toString(16);
	        while (md5.length() < 32) {
	        	md5 = "0" + md5;
	        }
	        ret = md5;
	    } catch (NoSuchAlgorithmException e) {
	        Log.e(globals.TAG, e.getMessage());
	    }
	    return ret;
	}

	/**
	 * The object is written with Java serialization, so it must be Serializable. If it is not, the
	 * write fails with an IOException that is printed, not thrown.
	 */
	public static void writeSerializableObjToSD(Context ctx, String filename, Object obj) {
		try {
			File externalCacheDir = ctx.getExternalCacheDir();
			if (externalCacheDir != null) {
				StringBuilder filePathBuilder = new StringBuilder(externalCacheDir.getAbsolutePath());
				filePathBuilder.append(File.separatorChar);
				filePathBuilder.append(filename);
				FileOutputStream f_out = new FileOutputStream(filePathBuilder.toString());
				ObjectOutputStream obj_out = new ObjectOutputStream(f_out);
				obj_out.writeObject(obj);
				obj_out.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static Boolean isSerializableObjOnSD(Context ctx, String filename) {
		Boolean return_value = false;		
		File externalCacheDir = ctx.getExternalCacheDir();
		if (externalCacheDir != null) {
			StringBuilder filePathBuilder = new StringBuilder(externalCacheDir.getAbsolutePath());
			filePathBuilder.append(File.separatorChar);
			filePathBuilder.append(filename);
			File f = new File(filePathBuilder.toString());
			return_value = f.exists();
		}
		return return_value;
	}	
	
	/**
	 * A file that does not exist has a lastModified of 0, so its age equals the current time and
	 * it counts as outdated.
	 */
	public static Boolean isSerializableObjOnSDOutdated(Context ctx, String filename) {
		Boolean return_value = true;		
		File externalCacheDir = ctx.getExternalCacheDir();
		if (externalCacheDir != null) {
			StringBuilder filePathBuilder = new StringBuilder(externalCacheDir.getAbsolutePath());
			filePathBuilder.append(File.separatorChar);
			filePathBuilder.append(filename);
			File f = new File(filePathBuilder.toString());
			Date now = new Date();
			if (now.getTime() - f.lastModified() > globals.DATA_OUTDATED) {
				return_value = true;
			} else {
				return_value = false;
			}
		}
		return return_value;
	}
	
	/**
	 * Returns null when there is no cache directory or the file is missing, unreadable or of an
	 * unknown class. Callers must check for null and cast to the type they wrote.
	 */
	public static Object readSerializableObjFromSD(Context ctx, String filename) {
		Object obj = null;
		try {
			File externalCacheDir = ctx.getExternalCacheDir();
			if (externalCacheDir != null) {
				StringBuilder filePathBuilder = new StringBuilder(externalCacheDir.getAbsolutePath());
				filePathBuilder.append(File.separatorChar);
				filePathBuilder.append(filename);
				FileInputStream f_in = new FileInputStream(filePathBuilder.toString());
				ObjectInputStream obj_in = new ObjectInputStream (f_in);
				obj = obj_in.readObject();
				obj_in.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * Stores the string with object serialization, not as plain text. readSerializableObjFromSD
	 * reads it back as a String.
	 */
	public static void writeStringToFile(Context ctx, String s, String filename) {
		try {
			File externalCacheDir = ctx.getExternalCacheDir();
			if(externalCacheDir != null) {
				StringBuilder filePathBuilder = new StringBuilder(externalCacheDir.getAbsolutePath());
				filePathBuilder.append(File.separatorChar);
				filePathBuilder.append(filename);
				FileOutputStream f_out = new FileOutputStream(filePathBuilder.toString());
				ObjectOutputStream obj_out = new ObjectOutputStream (f_out);
				obj_out.writeObject(s);
				obj_out.close();
			}			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
