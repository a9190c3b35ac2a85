/*
 * Reads, writes and deletes text files by name inside the app's external cache directory. Every
 * method first calls getSDPath, so a missing directory surfaces as ExternalStorageMissingException
 * before any file is touched. JSONFetcher stores cached responses here, naming each file after the
 * numeric id of its database entry.
 */
package com.norlaren.codex.io;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

public class FileManipulator {
	
	/**
	 * Throws when there is no external cache directory, or when one is reported but does not exist.
	 */
	public static File getSDPath(Context context) throws ExternalStorageMissingException {
		File f = context.getExternalCacheDir();
		if (f != null && f.exists() == true) {
			return f;
		}
		else {
			throw new ExternalStorageMissingException();
		}
	}
	
	/**
	 * A missing file is reported as ExternalStorageMissingException rather than as an IOException,
	 * so callers handle a missing directory and a missing file the same way.
	 */
	public static String readExternalText(Context context, String fname) throws ExternalStorageMissingException, IOException {
		File sdcard = getSDPath(context);

		File file = new File(sdcard, fname);
		if (file.exists() == false) {
			throw new ExternalStorageMissingException("Target file could not be found");
		}
		
		BufferedReader br = new BufferedReader(new FileReader(file));
		StringBuilder text = new StringBuilder();
		String line;
		// readLine drops line terminators and a newline is appended after every line, so a file
		// holding "a\r\nb" comes back as "a\nb\n".
		while ((line = br.readLine()) != null) {
			text.append(line);
			text.append('\n');
		}
		br.close();
		return text.toString();
	}
	
	public static void writeExternalText(Context context, String fname, String text) throws ExternalStorageMissingException, IOException {
		File sdcard = getSDPath(context);
		
		File file = new File(sdcard, fname);
		// PrintWriter creates the file or truncates an existing one, so this call replaces the old
		// content rather than appending to it.
		BufferedWriter writer = new BufferedWriter(new PrintWriter(file));
		writer.write(text);
		writer.close();
	}
	
	public static void deleteExternalFile(Context context, String fname) throws ExternalStorageMissingException {
		File sdcard = getSDPath(context);
		
		File file = new File(sdcard, fname);
		if (file.exists() == false) {
			throw new ExternalStorageMissingException("Target file could not be found");
		}
		
		if (file.exists()) {
			file.delete();
		}
	}
	
	public static void clear(Context context) throws ExternalStorageMissingException {
		File sdcard = getSDPath(context);
		// Only plain files directly in the directory are deleted; subdirectories and their
		// contents are left in place.
		for (String f : sdcard.list()) {
			if (!f.equals(".") && !f.equals("..")) {
				File file = new File(sdcard, f);
				if (file.isFile()) {
					file.delete();
				}
			}
		}
	}
}
