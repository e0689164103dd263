package de.daldafen.ij.boxtools.custom;

import java.util.logging.Logger;

public class Logging {

	public static Logger getInstance() {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void setPath(String dir) {
		throw new UnsupportedOperationException("skeleton");
	}
}
