/*
 * Shared constants: the application name and version, the separator written between sample values,
 * the platform line separator, and the marker that ApplicationLogFilter accepts.
 */
package fr.zalvonex.metis;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class Common {
	
	public static final String APPLICATION_VERSION="0.1";
	public static final String APPLICATION_NAME="METIS IRSN";
	
	public static String SAMPLING_SEPARATOR=" ";
	public static String SAMPLING_SEPARATOR_REGEX="\\s+"; // Separator regular expression of values in sample file
	public static String NL=System.getProperty("line.separator");
	
	public static Marker APPLICATION_LOG_MARKER=MarkerFactory.getMarker("APPLICATION");
}
