// Replaces lah.tex.manage.InstallPackage of the lah TeX task library: unpacks .tar.xz packages into the TeXMF root.
package lah.tex.manage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import lah.spectre.multitask.TaskState;
import lah.spectre.stream.Streams;
import lah.tex.Task;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;

public class InstallPackage extends Task {
	/** Package names; the array may end in nulls. */
	private final String[] packages;
	private volatile String description = "Install packages";

	public InstallPackage(String[] packages) {
		this.packages = packages;
	}

	@Override
	public String getDescription() {
		return description;
	}

	/** Installs every package, reporting each; ERROR if any of them fails. */
	@Override
	public void run() {
		int count = 0;
		for (String name : packages)
			if (name != null)
				count++;
		TaskState result = TaskState.COMPLETE;
		int number = 0;
		for (String name : packages) {
			if (name == null)
				continue;
			if (isStopped()) {
				result = TaskState.ERROR;
				break;
			}
			description = "Installing " + name + " (" + ++number + "/" + count + ")";
			setState(TaskState.EXECUTING);
			try {
				install(name);
			} catch (Exception e) {
				e.printStackTrace();
				result = TaskState.ERROR;
			}
		}
		setState(result);
	}

	/** Unpacks the package's .tar.xz archive, which the environment gives, into the TeXMF root. */
	public static void install(String name) throws Exception {
		File archive = environment.getPackage(name);
		if (archive == null)
			throw new FileNotFoundException(name);
		unpack(archive, new File(environment.getTeXMFRootDirectory()));
	}

	private static void unpack(File archive, File root) throws Exception {
		TarArchiveInputStream tar = new TarArchiveInputStream(
				new XZCompressorInputStream(new BufferedInputStream(new FileInputStream(archive))));
		try {
			TarArchiveEntry entry;
			while ((entry = tar.getNextEntry()) != null) {
				File file = new File(root, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else if (entry.isFile()) {
					file.getParentFile().mkdirs();
					Streams.streamToFile(tar, file, false, false);
				}
			}
		} finally {
			tar.close();
		}
	}
}
