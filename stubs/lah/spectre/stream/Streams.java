// Replaces lah.spectre.stream.Streams of the lah TeX task library: stream and file helpers.
package lah.spectre.stream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Streams {
	/** Copies the stream into the file; an interrupt of the copying thread ends the copy. */
	public static void streamToFile(InputStream in, File file, boolean close_input, boolean append)
			throws IOException, InterruptedException {
		OutputStream out = new FileOutputStream(file, append);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				if (Thread.interrupted())
					throw new InterruptedException();
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
			if (close_input)
				in.close();
		}
	}

	/** Reads the stream to its end as UTF-8 and closes it. */
	public static String readTillEnd(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
		} finally {
			in.close();
		}
		return out.toString("UTF-8");
	}

	public static String readTextFile(File file) throws IOException {
		return readTillEnd(new FileInputStream(file));
	}
}
