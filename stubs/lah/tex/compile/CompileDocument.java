// Replaces lah.tex.compile.CompileDocument of the lah TeX task library: runs a TeX engine on a .tex file.
package lah.tex.compile;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lah.spectre.multitask.TaskState;
import lah.tex.Task;
import lah.tex.manage.InstallPackage;

public class CompileDocument extends Task {
	private static final Pattern MISSING_FILE = Pattern.compile("File `(.+)\\.(sty|cls)' not found");
	private final String engine;
	private final File source;
	private final File pdf;
	private final List<LogLine> log = new ArrayList<LogLine>();
	/** The running engine, guarded by this. */
	private Process process;
	/** The package named by the engine's "File `NAME.sty' not found" in the last run, or null. */
	private String missing;

	public CompileDocument(String texEngine, String src) {
		engine = texEngine;
		source = new File(src);
		String name = source.getName();
		int dot = name.lastIndexOf('.');
		pdf = new File(source.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + ".pdf");
	}

	/** The PDF that the engine writes beside the source. */
	public File getOutputFile() {
		return pdf;
	}

	@Override
	public String getDescription() {
		return engine + " " + source.getName();
	}

	/** Keeps one line of the engine's output. */
	protected void appendLog(String line) {
		synchronized (log) {
			log.add(new LogLine(line));
		}
	}

	/** The line at the index, or null past the end. */
	public LogLine getLogLine(int index) {
		synchronized (log) {
			return index < log.size() ? log.get(index) : null;
		}
	}

	@Override
	public void reset() {
		super.reset();
		synchronized (log) {
			log.clear();
		}
	}

	/**
	 * Runs the engine. When it stops on a missing NAME.sty or NAME.cls, the package NAME is asked of
	 * the environment, unpacked into the TeXMF root and the engine runs again; each name is tried once.
	 */
	@Override
	public void run() {
		reset();
		setState(TaskState.EXECUTING);
		Set<String> tried = new HashSet<String>();
		TaskState result;
		while ((result = typeset()) == TaskState.ERROR && missing != null && !isStopped() && tried.add(missing)
				&& install(missing))
			;
		setState(result);
	}

	private TaskState typeset() {
		missing = null;
		TaskState result = TaskState.ERROR;
		try {
			ProcessBuilder builder = new ProcessBuilder(engine, "-interaction=nonstopmode", "-halt-on-error",
					source.getName());
			builder.directory(source.getParentFile());
			builder.redirectErrorStream(true);
			// The TeXMF root is searched as a TeX tree, e.g. <root>/tex/latex/foo/foo.sty.
			builder.environment().put("TEXMFHOME", environment.getTeXMFRootDirectory());
			// Output anywhere, as \include of a document elsewhere writes its .aux beside it.
			builder.environment().put("openout_any", "a");
			Process started = builder.start();
			synchronized (this) {
				process = started;
				if (isStopped())
					started.destroy();
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(started.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				appendLog(line);
				Matcher matcher = MISSING_FILE.matcher(line);
				if (matcher.find())
					missing = matcher.group(1);
			}
			reader.close();
			if (started.waitFor() == 0 && pdf.exists())
				result = TaskState.COMPLETE;
		} catch (Exception e) {
			appendLog(e.toString());
		} finally {
			synchronized (this) {
				process = null;
			}
		}
		return result;
	}

	/** Installs the package as InstallPackage does; false if it can't be had. */
	private boolean install(String name) {
		try {
			InstallPackage.install(name);
		} catch (Exception e) {
			appendLog("Package " + name + " could not be installed: " + e);
			return false;
		}
		appendLog("Installed package " + name + ", typesetting again");
		return true;
	}

	/** Ends the engine if it runs. */
	@Override
	protected synchronized void stop() {
		super.stop();
		if (process != null)
			process.destroy();
	}
}
