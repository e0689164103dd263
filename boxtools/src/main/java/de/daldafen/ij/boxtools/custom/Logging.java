package de.daldafen.ij.boxtools.custom;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The plug-ins' shared logger. setPath adds a log file in a folder.
 */
public class Logging {

	private static final Logger LOGGER = Logger.getLogger("de.daldafen.ij.boxtools");
	private static FileHandler fileHandler;

	public static Logger getInstance() {
		return LOGGER;
	}

	/**
	 * Logs from now on to boxtools.log in the folder dir, which ends with a separator, instead of
	 * the file set before.
	 */
	public static synchronized void setPath(String dir) {
		try {
			// The new file is opened before the old handler is removed, so if opening fails,
			// logging stays on the old file. true appends to an existing log.
			FileHandler handler = new FileHandler(dir + "boxtools.log", true);
			handler.setFormatter(new SimpleFormatter());
			if (fileHandler != null) {
				LOGGER.removeHandler(fileHandler);
				fileHandler.close();
			}
			fileHandler = handler;
			LOGGER.addHandler(handler);
		} catch (IOException e) {
			LOGGER.warning("No log file in " + dir + ": " + e.getMessage());
		}
	}
}
