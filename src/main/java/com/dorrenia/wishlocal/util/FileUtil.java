package com.dorrenia.wishlocal.util;

import java.io.File;

/**
 * File system helpers.
 */
public class FileUtil {

	/**
	 * Deletes everything inside the directory and keeps the directory itself. Goes on after a
	 * failed delete and returns false if anything is left. A directory that does not exist is
	 * already clear (true); a plain file is not a directory (false).
	 */
	public static boolean recursivelyDeleteContents(File directory) {
		if (directory == null) {
			return false;
		}
		if (!directory.exists()) {
			return true;
		}
		File[] children = directory.listFiles();
		if (children == null) {
			return false;
		}
		boolean success = true;
		for (File child : children) {
			if (child.isDirectory() && !recursivelyDeleteContents(child)) {
				success = false;
			}
			if (!child.delete()) {
				success = false;
			}
		}
		return success;
	}
}
