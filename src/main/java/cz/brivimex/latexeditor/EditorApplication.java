/*
 * Sets up the editor's process-wide environment and supplies the TeX engine with the paths, helper
 * binaries and package files it asks for. On creation it makes the public document folders,
 * chooses the binary and TeXMF root directories, loads preference defaults, and starts MuPDF with
 * a binary that is extracted on demand. The same object finds editor plugins in other installed
 * APKs, loads their classes, and can gather their bundled package archives for a caller to
 * install. Shared fields such as the TeXMF root, the preferences and the opened zip file connect
 * these paths, so onCreate must run before the other methods.
 */
package cz.brivimex.latexeditor;

import android.annotation.TargetApi;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.Fragment;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import cz.brivimex.latexeditor.activities.MainActivity;
import cz.brivimex.latexeditor.lahtex.ExtendedTeXMF;
import cz.brivimex.latexeditor.lahtex.TaskChangeState;
import cz.brivimex.latexeditor.library.interfaces.EditorPlugin;
import cz.brivimex.latexeditor.mupdf.MuPDFCore;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lah.downloader.Downloader;
import lah.spectre.stream.Streams;
import lah.tex.IEnvironment;
import lah.tex.Task;

import org.holoeverywhere.app.Application;
import org.holoeverywhere.preference.PreferenceManager;

public class EditorApplication extends Application implements IEnvironment {
	public static final int MESSAGE_UPDATE_TASK_STATES = 0;
	public static final int MESSAGE_UPDATE_LOG = 1;
	public static final int MESSAGE_CLEAR_LOG = 2;
	public static final int MUPDF_VERSION = 2;

	public static final String PATH_TO_FILES = "texdocuments";
	public static final String PREF_DEFAULT_DIRECTORY = "defaultDirectory";
	public static final String PREF_LAST_USED_DIRECTORY = "lastUsedDirectory";
	public static final String PREF_LATEX_PACKAGES = "LaTeX";
	public static final String PREF_TEXMF_ROOT = "texmf_root";
	public static final String PREF_LATEX_SETTINGS = "settingsLaTeX";
	public static final String PREF_GET_PKGS_ONLINE = "get_packages_online";
	public static final String PREF_PATH_TO_PACKAGES = "path_to_packages";

	/**
	 * The three folders are static and assigned in onCreate, so their getters return null until
	 * the application has been created.
	 */
	private static File documents_file;
	private static File documents_recovery_file;
	private static File documents_template_file;
	public static final String MUPDF = "mupdf";
	public static final String MUPDF_VERSION_FILE = "mupdf.VERSION";
	public static final String ARCH = "arm-android";

	private ExtendedTeXMF texmf;
	private Downloader downloader;

	private Map<String, EditorPlugin> plugins;
	private EditorPlugin defaultPlugin;

	private String binaryDirectory;
	private String texmfRoot;
	private File binaryDirectoryFile;
	private File texmfRootFile;
	private File busyboxFile;
	private File mupdfFile;

	private SharedPreferences preferences;

	private ZipFile openedZipFile;
	/**
	 * Greedy match that captures everything after the last slash, e.g.
	 * "assets/packages/foo.tar.xz" gives "foo.tar.xz".
	 */
	private Pattern namePattern = Pattern.compile("^.*/(.*)$");

	public static File getDocumentsFiles() {
		return documents_file;
	}

	public static File getDocumentsRecoveryFiles() {
		return documents_recovery_file;
	}

	public static File getDocumentsTemplateFiles() {
		return documents_template_file;
	}

	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
	}

	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Builds at most one Tracker per enum value and caches it in mTrackers; every value is built
	 * from the same global_tracker configuration.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t = analytics.newTracker(R.xml.global_tracker);
			mTrackers.put(trackerId, t);

		}
		return mTrackers.get(trackerId);
	}

	/**
	 * Updates only the in-memory root and tells the TeXMF instance to re-read it; the preference
	 * is not written here, so the change lasts only for this process unless the caller saves it.
	 */
	public void changeTeXMFRoot(String texmf_root) {
		this.texmfRoot = texmf_root;
		this.texmfRootFile = new File(texmf_root);
		this.texmf.notifyEnvironmentChanged();
	}

	@Override
	public String getArchitecture() {
		return ARCH;
	}

	/**
	 * Keeps the extracted MuPDF binary matched to MUPDF_VERSION using a one-byte version file in
	 * the binary directory. If the stored byte differs, both files are deleted; a binary with no
	 * version file is also deleted; the binary is then copied from assets and the byte rewritten.
	 * For example, a stored byte of 1 against the current 2 forces re-extraction. This depends on
	 * mupdfFile being set in onCreate.
	 */
	public File getMuPDFBin() throws Exception {
		File version = new File(this.getTeXMFBinaryDirectory(), MUPDF_VERSION_FILE);
		if (version.exists()) {
			FileInputStream reader = null;
			try {
				reader = new FileInputStream(version);
				// read() returns only the first byte, so the version must stay in the range 0 to
				// 255.
				int iversion = reader.read();
				if (iversion != MUPDF_VERSION) {
					mupdfFile.delete();
					version.delete();
				}
			} catch (IOException e) {
			} finally {
				if (reader != null)
					reader.close();
			}
		} else if (mupdfFile.exists()) {
			mupdfFile.delete();
		}

		if (!mupdfFile.exists()) {
			Streams.streamToFile(getAssets().open(mupdfFile.getName()), mupdfFile, true, false);
			assert (mupdfFile.exists() == true);
			mupdfFile.setExecutable(true);
			if (!version.exists())
				version.createNewFile();
			FileOutputStream writer = null;
			try {
				writer = new FileOutputStream(version, false);
				// write(int) stores the low byte of MUPDF_VERSION, matching the single-byte read
				// above.
				writer.write(MUPDF_VERSION);
			} catch (IOException e) {
			} finally {
				if (writer != null)
					writer.close();
			}
		}

		return mupdfFile;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public String getBusyBox() throws Exception {
		if (!busyboxFile.exists()) {
			Streams.streamToFile(getAssets().open(busyboxFile.getName()), busyboxFile, true, false);
			assert (busyboxFile.exists() == true);
			busyboxFile.setExecutable(true);
		}
		return busyboxFile.getName();
	}

	/**
	 * Built lazily; its APK location is this application's own package.
	 */
	public EditorPlugin getDefaultPlugin() {
		if (defaultPlugin == null) {
			PackageManager packageManager = getPackageManager();
			defaultPlugin = new LaTeXEditorPlugin();
			defaultPlugin.setApkLocation(packageManager, getApplicationInfo());
		}
		return defaultPlugin;
	}

	/**
	 * Triggers the first plugin scan when none has run yet.
	 */
	public EditorPlugin getPluginById(String identifier) {
		if (plugins == null)
			getPlugins();
		return plugins.get(identifier);
	}

	public Collection<EditorPlugin> getPlugins() {
		return getPlugins(null, null);
	}

	public Collection<EditorPlugin> getPlugins(Stack<String> packages, Stack<MainActivity.PackageHolder> streams) {
		return getPlugins(packages, streams, false);
	}

	/**
	 * Scans for plugins only on the first call or when forceReload is true; a reload replaces the
	 * whole map. Every package with a broadcast receiver for the intent named after EditorPlugin
	 * is loaded through its own PathClassLoader, and only plugins reporting version 4 are kept.
	 * Plugins with the same identifier overwrite earlier entries, including the default one. For a
	 * plugin whose package-name preference is false, the package name is pushed onto packages, and
	 * every file under assets/packages/ in its APK is pushed onto streams.
	 */
	public Collection<EditorPlugin> getPlugins(Stack<String> packages, Stack<MainActivity.PackageHolder> streams, boolean forceReload) {
		if (plugins == null || forceReload) {
			plugins = new HashMap<String, EditorPlugin>();

			EditorPlugin plugin = getDefaultPlugin();
			plugins.put(plugin.getIdentifier(), plugin);

			PackageManager packageManager = getPackageManager();
			Intent intent = new Intent(EditorPlugin.class.getCanonicalName());
			List<ResolveInfo> list = packageManager.queryBroadcastReceivers(intent, 0);
			ClassLoader parentLoader = this.getClassLoader();

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

			for (ResolveInfo resolveInfo : list) {
				String apk = resolveInfo.activityInfo.applicationInfo.sourceDir;
				final ClassLoader pathLoader = new PathClassLoader(apk, parentLoader);
				try {
					Class<?> pluginClass = pathLoader.loadClass(resolveInfo.activityInfo.name);
					plugin = (EditorPlugin) pluginClass.newInstance();
					if (plugin.getVersion() == 4) {
						plugin.setApkLocation(getPackageManager(), resolveInfo.activityInfo.applicationInfo);
						plugins.put(plugin.getIdentifier(), plugin);

						// Gives Fragment.instantiate the plugin's class loader, because the
						// fragment class is not visible to the application's own loader.
						ContextWrapper contextWrapper = new ContextWrapper(getBaseContext()) {
							@Override
							public ClassLoader getClassLoader() {
								return pathLoader;
							}
						};
						/**
						 * Force Android to instantiate class and run inits.
						 */
						Fragment.instantiate(contextWrapper, plugin.getFragmentClass().getCanonicalName());

						Boolean loaded = prefs.getBoolean(resolveInfo.activityInfo.packageName, false);
						if (!loaded) {
							if (packages != null)
								packages.add(resolveInfo.activityInfo.packageName);

							if (streams != null) {
								// The zip stays open after this block because the pushed input
								// streams read from it; the caller must call closeOpenedZipFile
								// once the streams are consumed.
								openedZipFile = null;
								try {
									openedZipFile = new ZipFile(apk);
									Enumeration<? extends ZipEntry> entries = openedZipFile.entries();
									while (entries.hasMoreElements()) {
										ZipEntry entry = entries.nextElement();
										if (!entry.isDirectory() && entry.getName().startsWith("assets/packages/")) {
											Matcher matcher = namePattern.matcher(entry.getName());
											if (matcher.matches())
												streams.add(new MainActivity.PackageHolder(matcher.group(1), openedZipFile.getInputStream(entry)));
										}
									}
								} catch (IOException e) {
									e.printStackTrace();
								} finally {
									// If the stack is still empty, nothing needs the zip, so it is
									// closed right away.
									if (streams.isEmpty())
										this.closeOpenedZipFile();
								}

							}
						}
					}
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		return plugins.values();
	}

	/**
	 * Safe to call more than once: the field is reset to null even if close fails.
	 */
	public void closeOpenedZipFile() {
		if (openedZipFile != null)
			try {
				openedZipFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				openedZipFile = null;
			}
	}

	@Override
	public Locale getLocale() {
		return getResources().getConfiguration().locale;
	}

	@Override
	public String getOSFontsDirectory() {
		return "/system/fonts";
	}

	/**
	 * Returns the local "<fileId>.tar.xz" under the TeXMF root when it exists. Otherwise an http
	 * or ftp URI is downloaded into that same file, any other URI is used directly as a local
	 * path, and null is returned when no URI can be found.
	 */
	@Override
	public File getPackage(String fileId) throws Exception {
		File file = new File(getTeXMFRootDirectory(), fileId + ".tar.xz");
		if (!file.exists()) {
			String url = getPackageURI(fileId);
			if (url == null)
				file = null;
			else if (url.startsWith("http") || url.startsWith("ftp")) {
				file = downloader.downloadFile(url, file, true);
			} else {
				file = new File(url);
			}
		}
		return file;
	}

	/**
	 * Uses the local folder only for packages whose id lacks the architecture string and only when
	 * online fetching is turned off. The folder is joined by plain concatenation, so it needs a
	 * trailing separator: "/sdcard/pkgs/" with "amsmath" gives "/sdcard/pkgs/amsmath.tar.xz". All
	 * other cases ask the TeXMF instance for its package URL.
	 */
	private String getPackageURI(String fileId) throws Exception {
		String url = null;
		if (!fileId.contains(getArchitecture()) && !preferences.getBoolean(PREF_GET_PKGS_ONLINE, true)) {
			String path = preferences.getString(PREF_PATH_TO_PACKAGES, null);
			if (path != null)
				url = path + fileId + ".tar.xz";
		} else {
			url = texmf.getDropboxPackageURL(fileId);
		}
		return url;
	}

	public synchronized ExtendedTeXMF getTeXMF() {
		if (texmf == null)
			texmf = ExtendedTeXMF.getInstance(this);
		return texmf;
	}

	@Override
	public String getTeXMFBinaryDirectory() {
		if (!this.binaryDirectoryFile.exists()) {
			binaryDirectoryFile.mkdirs();
		}
		return binaryDirectory;
	}

	@Override
	public String getTeXMFRootDirectory() {
		if (!this.texmfRootFile.exists()) {
			texmfRootFile.mkdirs();
		}
		return texmfRoot;
	}

	@Override
	public boolean isPortable() {
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		assert (getFilesDir() != null);

		documents_file = Environment.getExternalStoragePublicDirectory(PATH_TO_FILES);
		documents_recovery_file = new File(documents_file, ".recovery");
		documents_template_file = new File(documents_file, ".templates");

		assert (documents_file != null);
		if (!documents_file.exists())
			documents_file.mkdirs();
		if (!documents_recovery_file.exists())
			documents_recovery_file.mkdirs();
		if (!documents_template_file.exists())
			documents_template_file.mkdirs();

		binaryDirectory = getFilesDir() + "/bin/android";
		binaryDirectoryFile = new File(binaryDirectory);
		busyboxFile = new File(binaryDirectoryFile, "busybox");
		mupdfFile = new File(this.getTeXMFBinaryDirectory(), MUPDF);

		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String defaultDir = preferences.getString(PREF_DEFAULT_DIRECTORY, null);
		// Stores the public documents folder as the default directory only when none has been
		// saved yet, so a user's choice is kept.
		if (defaultDir == null) {
			preferences.edit().putString(PREF_DEFAULT_DIRECTORY, getDocumentsFiles().getPath()).commit();
		}
		texmfRoot = preferences.getString(PREF_TEXMF_ROOT, null);
		// On first run the TeXMF root defaults to the app's external files directory and is saved
		// for later launches.
		if (texmfRoot == null) {
			File data = getExternalFilesDir("");
			texmfRoot = data.getAbsolutePath();
			preferences.edit().putString(PREF_TEXMF_ROOT, texmfRoot).commit();
		}
		assert (texmfRoot != null);
		texmfRootFile = new File(texmfRoot);
		downloader = new Downloader(this);
		texmf = ExtendedTeXMF.getInstance(this);

		try {
			MuPDFCore.init(this.getMuPDFBin().getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStateChanged(Task task) {
		if (task instanceof TaskChangeState) {
			TaskChangeState tcs = (TaskChangeState) task;
			tcs.changeState();
		}
	}

	@Override
	public String readLahTeXAsset(String filename) throws Exception {
		String result;
		try {
			result = Streams.readTillEnd(getAssets().open(filename));
		} catch (Exception e) {
			try {
				File localisedFile = new File(getFilesDir(), filename);
				if (localisedFile.exists()) {
					result = Streams.readTextFile(localisedFile);
				} else {
					throw new Exception();
				}
			} catch (Exception e1) {
				throw new Exception();
			}
		}
		return result;
	}
}
