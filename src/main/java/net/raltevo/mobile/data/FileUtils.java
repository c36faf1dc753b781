/*
 * Creates, reads and converts files in a fixed folder on external storage, and also lists folders
 * recursively, looks up MIME types and builds shareable URIs. getStorageDir returns that path with
 * a trailing slash, so callers append a bare file name. newFile, newTempFile and base64ToFile
 * create the folder first; getFile does not.
 */
package net.raltevo.mobile.data;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Stack;

public class FileUtils {

    /**
     * Returns null when either argument fails ValidatorUtils.isTrue. Otherwise the File is
     * returned even if writing failed, because write errors are only printed.
     */
    public static File base64ToFile(String base64String, String filename) {
        if (ValidatorUtils.isTrue(base64String) && ValidatorUtils.isTrue(filename)) {
            makeDirectory(getStorageDir());
            File outputFile = new File(getStorageDir() + filename);
            byte[] bytes = Base64.decode(base64String, Base64.DEFAULT);
            try (FileOutputStream os = new FileOutputStream(outputFile, false)) {
                os.write(bytes);
                os.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
            outputFile.setReadable(true);
            outputFile.setWritable(true);
            outputFile.setExecutable(true);
            return outputFile;
        } else {
            return null;
        }
    }

    public static String fileToBase64 (File file) {

		if (ValidatorUtils.isTrue(file)) {
			try {
				byte[] bytes = fileToBytes(file);
				// A null from fileToBytes makes encodeToString throw, and the catch turns that
				// into null. Base64.DEFAULT output contains line breaks.
				return Base64.encodeToString(bytes, Base64.DEFAULT);
			} catch (Exception e) {
				return null;
			}
		} else {
			return null;
		}
	}

	public static byte[] fileToBytes(File file) {
		// The buffer is sized from file.length() cast to int; any exception while opening or
		// reading yields null.
		int size = (int) file.length();
		byte[] bytes = new byte[size];
		try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file))) {
			buf.read(bytes, 0, bytes.length);
			return bytes;
		} catch (Exception e) {
			return null;
		}
	}

	public static File newFile(String fileName) {
		if (ValidatorUtils.isTrue(fileName)) {
			makeDirectory(getStorageDir());
			return new File(getStorageDir() + fileName);
		} else {
			return null;
		}
	}

	public static File newTempFile(String fileName, String ending) {
		if (ValidatorUtils.isTrue(fileName)) {
			try {
				// createTempFile inserts a random part between name and ending, uses ".tmp" when
				// ending is null, and requires a name of at least three characters.
				return File.createTempFile(fileName, ending, makeDirectory(getStorageDir()));
			} catch (IOException e) {
				return null;
			}
		} else {
			return null;
		}
	}

	public static File getFile(String fileName) {
		if (ValidatorUtils.isTrue(fileName)) {
			return new File(getStorageDir() + fileName);
		} else {
			return null;
		}
	}

	public static File getDirectory(String dirName) {
		return new File(dirName);
	}

	public static File getStorageDirectory() {
		return getDirectory(getStorageDir());
    }

	public static String getStorageDir() {
		return Environment.getExternalStorageDirectory() + "/GKT/";
	}

	public static File makeDirectory(String dirName) {
		if (ValidatorUtils.isTrue(dirName)) {
			File dir = new File(dirName);
			// mkdir creates only the last path element and its result is ignored, so the returned
			// File may not exist.
			dir.mkdir();
			return dir;
		} else {
			return null;
		}
	}

	public static Uri getFileUri(Context context, File file) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return FileProvider.getUriForFile(context, ApplicationUtils.FILE_PROVIDER_AUTHORITY, file);
		} else {
			return Uri.fromFile(file);
		}
	}

	public static String getMimeType(File file) {

		String mimeType = null;
		// A path without an extension gives an empty extension, which maps to a null MIME type;
		// "a.pdf" gives "pdf" and then "application/pdf".
		String extension = MimeTypeMap.getFileExtensionFromUrl(file.getPath());
		if (extension != null) {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		return mimeType;

	}

	public static ArrayList<File> getAllFilesInDir(File dir){


		if (dir==null){
			return null;
		}else{
			ArrayList<File> fileList = new ArrayList<File>();

			// Iterative depth-first walk with an explicit stack. Directories are descended into
			// but never added, so only non-directory entries are returned.
			Stack<File> dirlist = new Stack<File>();
			dirlist.clear();
			dirlist.push(dir);
			while (!dirlist.isEmpty()) {
				File dirCurrent = dirlist.pop();

				File[] files = dirCurrent.listFiles();
				if (ValidatorUtils.isNotNull(files)) {
					for (File f : files) {
						if (f.isDirectory())
							dirlist.push(f);
						else
							fileList.add(f);
					}
				}
			}
			return fileList;
		}
	}


}
