package com.obritix.games.mymusicquiz.utils;

import android.os.Environment;

import com.obritix.games.mymusicquiz.activities.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility class for managing {@linkplain File File}'s and {@linkplain InputStream}'s
 * 
 */
public class FileUtils {

	/**
	 * Open asset
	 * 
	 * @param fileName The filename of the asset (inside the Assets directory)
	 * @return An InputStream giving access to the opened resource or null if the resource cannot be loaded
	 */
	public static InputStream openAsset(String fileName) {
		// Stays null when the asset can't be opened, so callers get null instead of an exception
		// and must check for it.
		InputStream fis = null;
		try {
			fis = BaseActivity.getContext().getAssets().open(fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fis;
	}
	
	/**
	 * Retrieves a string from an asset
	 * 
	 * @param assetName The file name
	 * @return The string, otherwise an empty string if a read error occurs
	 */
	public static String getStringAsset(String assetName) {
		int byteFile;
		InputStream fis = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		String myText = "";
		try {
			fis = openAsset(assetName);
			// openAsset gives null for an asset that can't be opened: the empty string is returned.
			if (fis == null) {
				return myText;
			}
			// The asset is copied one byte per read() call into the in-memory buffer until read()
			// returns -1.
			byteFile = fis.read();
			while(byteFile != -1) {
				bos.write(byteFile);
				byteFile = fis.read();
			}
			fis.close();
			// toString() decodes the collected bytes with the platform default charset.
			myText = bos.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				bos.close();
				fis = null;
				bos = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return myText;
	}
	
	/**
	 * Retrieves the external storage path
	 * 
	 * @return The storage path
	 */
	public static String getExternalStoragePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath(); 
	}
	
	/**
	 * Retrieves the external data path
	 * 
	 * @return The data path
	 */
	public static String getExternalDataPath() {
		// Built by hand as <external storage>/Android/data/<package name>/files, for example
		// /storage/emulated/0/Android/data/<package name>/files.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "data" + File.separator + BaseActivity.getContext().getPackageName() + File.separator +"files"; 
	}
	
	/**
	 * Retrieves a file with the specified path
	 * 
	 * @param path The file path
	 * @param fileName The file name
	 * @return The File
	 */
	public static File getFile(String path, String fileName) {
		return new File(path, fileName);
	}
	
	/**
	 * Checks if a file exists
	 * 
	 * @param path The file path
	 * @param fileName The file name
	 * @return True if the file exists
	 */
	public static boolean existsFile(String path, String fileName) {
		return new File(path, fileName).exists();		
	}
	
	/**
	 * @param inputStream The inputStream to be written into the file
	 * @param path The path of the file
	 * @param filename The name of the file
	 * @return The target File object, or null if it cannot be built
	 */
	public static File writeToFile(InputStream inputStream, String path, String filename) {
		File outputFile = null;
		File dir = new File(path);
		// Creates any missing parent directories; the result is ignored, and it is false when the
		// directory already exists.
		dir.mkdirs();
		String externalPath = dir.getAbsolutePath();
		try {
			outputFile = new File(externalPath, filename);
			if(!outputFile.exists()) {
				outputFile.createNewFile();
			}
			OutputStream out = null;
			try {
				try {
					// Transfer bytes from in to out
					out = new FileOutputStream(outputFile);
					// Copies in 1024-byte chunks, writing only the len bytes filled by each read
					// because the last chunk is usually shorter.
					byte[] buf = new byte[1024];
					int len;
					while((len = inputStream.read(buf)) != -1){
						out.write(buf, 0, len);
					}
				} catch (IOException ie) {
					ie.printStackTrace();
					outputFile = null;
				} finally {
					// The caller's input stream is always closed here, so it can't be reused after
					// this call.
					inputStream.close();
					out.flush();
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				outputFile = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			outputFile = null;
		}
		// Null when the file could not be created, opened, written or closed.
		return outputFile;
	}

}
