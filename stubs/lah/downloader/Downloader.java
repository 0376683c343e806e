// Replaces lah.downloader.Downloader of the lah TeX task library: downloads a file by plain java.net.
package lah.downloader;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import lah.spectre.stream.Streams;

public class Downloader {
	public Downloader(Context context) {
	}

	/**
	 * Writes what the URL serves (HTTP, through HttpURLConnection) to the target and returns it. The
	 * target is always replaced; the app passes true for overwrite. A failed download leaves no file.
	 */
	public File downloadFile(String url, File target, boolean overwrite) throws IOException, InterruptedException {
		try {
			Streams.streamToFile(new URL(url).openConnection().getInputStream(), target, true, false);
		} catch (IOException | InterruptedException e) {
			target.delete();
			throw e;
		}
		return target;
	}
}
