/*
 * Hashes a file by streaming it in 8 KB blocks, so memory use stays fixed whatever the file size,
 * and closes the stream even when reading fails.
 */
package fc.manager.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 of a file's bytes as lowercase hex, for the file-info dialog.
 */
public class MD5Checksum {

	public static String getMD5Checksum(String filePath) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(filePath);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1)
				digest.update(buffer, 0, read);
		} finally {
			in.close();
		}
		StringBuilder hex = new StringBuilder();
		// Masking with 0xff yields two digits for each byte: -1 gives "ff" and 10 gives "0a".
		for (byte b : digest.digest())
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}
}
