/*
 * Checks LaTeXSpannableStringBuilder on fixed texts with three plugin blocks. "plot" is a
 * begin/end environment, "<<" and ">>" are distinct start and end marks, and "$$" is a mark used
 * for both start and end. parse attaches a listener that records every callback as a string in
 * calls. sections, spans and longPress turn the builder's state into strings, so a whole result
 * compares in one assertEquals. The last edit test types text one character at a time and checks,
 * after each step, that the edited builder matches a fresh parse of the same text.
 */
package cz.brivimex.latexeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.style.CharacterStyle;

import cz.brivimex.latexeditor.controls.codetext.LaTeXObject;
import cz.brivimex.latexeditor.controls.codetext.LaTeXSpannableStringBuilder;
import cz.brivimex.latexeditor.controls.codetext.LaTeXSpannableStringBuilder.LongClickableSpan;
import cz.brivimex.latexeditor.library.interfaces.EditorPlugin;
import cz.brivimex.latexeditor.library.interfaces.OnTextChangedListener;
import cz.brivimex.latexeditor.library.interfaces.PluginBlock;
import cz.brivimex.latexeditor.library.interfaces.SectionsAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the editor's LaTeX parsing (sections, comments, includes, plugin blocks, edits). */
@RunWith(RobolectricTestRunner.class)
public class LaTeXParsingTest {
	/**
	 * The order matters: BLOCKS.get(2) below is the "$$" block.
	 */
	static final List<PluginBlock> BLOCKS = Arrays.asList(block("plot", null), block("<<", ">>"), block("$$", "$$"));
	/**
	 * Callbacks in the order they fired; longPress and the edit test clear it before reading.
	 */
	final List<String> calls = new ArrayList<>();

	/** A begin/end block when end is null, else a start/end block. */
	static PluginBlock block(final String start, final String end) {
		// A null end makes a begin/end block. isStartEndDifferent is false only when both marks
		// match, as with "$$".
		return new PluginBlock() {
			public boolean isBeginEndBlock() { return end == null; }
			public String getName() { return start; }
			public boolean isStartEndDifferent() { return !start.equals(end); }
			public String getStartElement() { return start; }
			public String getEndElement() { return end; }
			public String getStartEndElement() { return start; }
			public int getBgColor() { return 1; }
			public int getTouchedBgColor() { return 2; }
			public EditorPlugin getPlugin() { return null; }
		};
	}

	LaTeXSpannableStringBuilder parse(String text) {
		LaTeXSpannableStringBuilder b = new LaTeXSpannableStringBuilder(text, BLOCKS);
		b.setOnTextChangedListener(new OnTextChangedListener() {
			public void onTextChanged() { calls.add("text"); }
			public void onControlChanged() { calls.add("control"); }
			public void openFile(String path) { calls.add("file " + path); }
			// Newlines in the data become "|" so each call reads as one line, followed by the
			// [start,end) range it covers.
			public void openData(EditorPlugin p, String data, int start, int end) {
				calls.add("data " + data.replace("\n", "|") + " " + start + "-" + end);
			}
		});
		return b;
	}

	static String sections(LaTeXSpannableStringBuilder b) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < b.getSectionCount(); i++) {
			SectionsAdapter.Section s = b.getSectionAt(i);
			// Each section reads content/level@begin, for example "S/1@22" for "\section{ S  }" at
			// offset 22, with the title trimmed.
			out.append(s.getContent()).append('/').append(s.getLevel()).append('@').append(s.getBeginPosition()).append(' ');
		}
		return out.toString();
	}

	/** Non-empty highlight spans of one class, as [start,end). */
	static String spans(LaTeXSpannableStringBuilder b, String type) {
		StringBuilder out = new StringBuilder();
		// Empty spans are skipped. With a null type, each span is prefixed by its class name, so
		// all highlight kinds compare at once.
		for (Object o : b.getSpans(0, b.length(), CharacterStyle.class))
			if (o != null && b.getSpanEnd(o) > b.getSpanStart(o) && (type == null || o.getClass().getSimpleName().equals(type)))
				out.append(type == null ? o.getClass().getSimpleName() : "").append('[').append(b.getSpanStart(o)).append(',').append(b.getSpanEnd(o)).append(')');
		return out.toString();
	}

	/** What a long press at offset opens, or null. */
	String longPress(LaTeXSpannableStringBuilder b, int offset) {
		calls.clear();
		LongClickableSpan[] found = b.getSpans(offset, offset, LongClickableSpan.class);
		// Only the first long-clickable span at the offset is pressed, and the first recorded call
		// is returned as what it opened.
		if (found.length == 0 || found[0] == null) return null;
		found[0].onLongClick(null);
		return calls.get(0);
	}

	@Test
	public void sectionLevelsCommentsAndEscapes() {
		String t = "\\part{P}\n\\chapter {C}\n\\section{ S  }\n\\subsection{SS}\n\\subsubsection{SSS}\n\\paragraph{Pa}\n"
				+ "\\subparagraph{SP}\n% \\section{Hidden}\n\\\\section{No} \\partial{x}\n50\\% done \\section{After}\n%end";
		LaTeXSpannableStringBuilder b = parse(t);
		// Levels run from part at -1 to subparagraph at 5. The section inside a comment,
		// "\\section" after an escaped backslash, and "\partial" give no section. The section
		// after "\%" does.
		assertEquals("P/-1@0 C/0@9 S/1@22 SS/2@37 SSS/3@53 Pa/4@73 SP/5@88 After/1@161 ", sections(b));
		// a comment runs to the end of its line (or text); "\%" starts none
		assertEquals("[106,124)[177,181)", spans(b, "LaTeXComment"));
		// The two command strings are the escaped backslash pair at 125 and "\%" at 153.
		assertEquals("[125,127)[153,155)", spans(b, "LaTeXCommandString"));
	}

	@Test
	public void includeAndInputArguments() {
		LaTeXSpannableStringBuilder b = parse("\\input{ch1}\n\\include { ch2 }\n\\input ch3\n% \\input{no}\n");
		// Offset 5 is inside "{ch1}", and offset 20 inside "{ ch2 }", whose path is trimmed.
		// Offset 0 is the backslash. Offset 35 is the space before an argument with no braces.
		// Offset 47 is inside a commented-out \input.
		assertEquals("file ch1", longPress(b, 5));
		assertEquals("file ch2", longPress(b, 20));
		assertEquals(null, longPress(b, 0));
		assertEquals(null, longPress(b, 35));
		assertEquals(null, longPress(b, 47));
	}

	@Test
	public void pluginBlocksOpenTheirContent() {
		LaTeXSpannableStringBuilder b = parse("A\n\\begin{plot}\nx y\n\\end{plot}\n\\begin{other}q\\end{other} <<in>> $$\nmm\n$$");
		// For plot, the data is everything between "\begin{plot}" and "\end{plot}", newlines
		// included: [14,19).
		assertEquals("data |x y| 14-19", longPress(b, 16));
		// Offset 43 is the q inside an environment no block claims, and offset 1 is outside any
		// block.
		assertEquals(null, longPress(b, 43));
		assertEquals(null, longPress(b, 1));
		// For start/end marks, only the inside is opened: "in" at [58,60), without "<<" and ">>".
		assertEquals("data in 58-60", longPress(b, 59));
		// also on the first character of a line inside a block
		assertEquals("data |mm| 65-69", longPress(b, 66));
		assertEquals("data |mm| 65-69", longPress(b, 67));
	}

	@Test
	public void editsKeepSectionsAndBlocks() {
		String doc = "\\section{Intro}\ntext <<a>> more\n<<\nblock\n>>\n\\begin{plot}\nx y\n\\end{plot}\n$$\nmm\n$$\n\\subsection{End}\n% c\n";
		LaTeXSpannableStringBuilder b = parse(doc);
		// "\subsection{End}" starts at 81.
		assertEquals("Intro/1@0 End/2@81 ", sections(b));
		calls.clear();
		// Replacing "text" (4 characters) with "longer text" (11) moves End by 7, from 81 to 88.
		// Only the text callback fires, because no section or block changed.
		b.replace(16, 20, "longer text");
		assertEquals("Intro/1@0 End/2@88 ", sections(b));
		assertEquals("[text]", calls.toString());
		calls.clear();
		// Inserting a 14-character chapter line adds a section, fires the control callback too,
		// and moves End to 102.
		b.replace(51, 51, "\\chapter{New}\n");
		assertEquals("Intro/1@0 New/0@51 End/2@102 ", sections(b));
		assertEquals("[text, control]", calls.toString());
		calls.clear();
		// Deleting the 17 characters of "\subsection{End}\n" removes that section and again fires
		// both callbacks.
		b.replace(102, 119, "");
		assertEquals("Intro/1@0 New/0@51 ", sections(b));
		assertEquals("[text, control]", calls.toString());
		// typing into the middle gives what parsing the whole text gives, at every step
		String typed = "\\section{T}\n<<q>> $$\nz\n$$ % x\n";
		// Each character of typed goes in where "\begin" starts. After every step, sections, all
		// spans, and the long press at each offset must equal a fresh parse.
		int at = b.toString().indexOf("\\begin");
		for (int i = 0; i < typed.length(); i++) {
			b.replace(at + i, at + i, typed.substring(i, i + 1));
			LaTeXSpannableStringBuilder fresh = parse(b.toString());
			assertEquals(sections(fresh), sections(b));
			assertEquals(spans(fresh, null), spans(b, null));
			for (int p = 0; p <= b.length(); p++)
				assertEquals(b.toString() + " @" + p, longPress(fresh, p), longPress(b, p));
		}
		// A toggle with no border before it opens the outermost block, so it follows no border.
		assertTrue(new LaTeXObject.LaTeXBlockStartEnd(BLOCKS.get(2), 0, null, 2).isPrevious(null));
	}

	@Test
	public void newCommandsAndPackagesAreAddedOnce() {
		LaTeXSpannableStringBuilder b = parse("\\documentclass[a4,{x}]{article}\n\\newcommand*{\\y}{2}\n\\begin{document}\n");
		// The array holds name and definition pairs. \y is already defined by "\newcommand*", so
		// only \z is added.
		b.addNewCommands(new String[]{"\\y", "\\newcommand{\\y}{1}", "\\z", "\\newcommand{\\z}{3}"});
		b.addPackages(new String[]{"amsmath"});
		// Packages already added are skipped, so the second call adds only b. The new lines go
		// right after the documentclass line, whose options hold braces.
		b.addPackages(new String[]{"amsmath", "b"});
		assertEquals("\\documentclass[a4,{x}]{article}\n\n\\usepackage{amsmath}\n\\usepackage{b}\n\n\n\\newcommand{\\z}{3}\n"
				+ "\\newcommand*{\\y}{2}\n\\begin{document}\n", b.toString());
	}
}
