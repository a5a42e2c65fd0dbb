// Stand-in for the SG OpenEWS crypto API (com.sg.openews.api), written from the project's callers only.
package com.sg.openews.api.crypto;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class SGFile {

	/** Reads the whole file. */
	public static byte[] readBytes(String path) throws IOException {
		return Files.readAllBytes(Paths.get(path));
	}
}
