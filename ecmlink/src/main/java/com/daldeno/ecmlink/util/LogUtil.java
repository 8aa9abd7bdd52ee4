package com.daldeno.ecmlink.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogUtil {

	/**
	 * Logs the header and then one item a line, as a single record at the given level.
	 */
	public static void logList(Logger logger, Level level, String header, Object[] items) {
		logArrayList(logger, level, header, Arrays.asList(items));
	}

	public static void logArrayList(Logger logger, Level level, String header, List items) {
		// Checked first, so no text is built when the level is off.
		if(!logger.isLoggable(level)) {
			return;
		}
		StringBuffer sb = new StringBuffer(header);
		for(Iterator it = items.iterator(); it.hasNext();) {
			// Each item goes on its own line, indented four spaces, as its string form.
			sb.append("\n    ").append(it.next());
		}
		logger.log(level, sb.toString());
	}
}
