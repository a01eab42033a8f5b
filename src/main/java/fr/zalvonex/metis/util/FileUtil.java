/*
 * Strips a path's extension by cutting at its last dot.
 */
package fr.zalvonex.metis.util;

public class FileUtil {

	public static String removeFileExtension(String filePath) {
		// Null or dot-free input returns unchanged; "a.b.txt" becomes "a.b".
		if (filePath != null && filePath.lastIndexOf(".") != -1) {
			int lastIndex = filePath.lastIndexOf(".");
			return filePath.substring(0, lastIndex);
		} else {
			return filePath;
		}
	}
}
