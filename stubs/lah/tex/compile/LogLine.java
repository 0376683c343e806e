// Replaces lah.tex.compile.LogLine of the lah TeX task library: one line of a TeX engine's output.
package lah.tex.compile;

public class LogLine {
	private final String line;

	LogLine(String line) {
		this.line = line;
	}

	/** The line with its line break, so that descriptions can be joined as they are. */
	public String getDescription() {
		return line + "\n";
	}
}
