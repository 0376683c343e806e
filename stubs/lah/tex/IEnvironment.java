// Replaces lah.tex.IEnvironment of the lah TeX task library: what the tasks need from the app.
package lah.tex;

import java.io.File;
import java.util.Locale;

public interface IEnvironment {
	String getArchitecture();

	String getBusyBox() throws Exception;

	Locale getLocale();

	String getOSFontsDirectory();

	/** The .tar.xz archive of the named package, or null if there is none. */
	File getPackage(String name) throws Exception;

	String getTeXMFBinaryDirectory();

	String getTeXMFRootDirectory();

	boolean isPortable();

	/** Told of every state change of a task. */
	void onStateChanged(Task task);

	String readLahTeXAsset(String name) throws Exception;
}
