package cz.brivimex.latexeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.SpannableStringBuilder;

import cz.brivimex.latexeditor.ahocorasick.AhoCorasick;
import cz.brivimex.latexeditor.ahocorasick.SortedSplitArray;
import cz.brivimex.latexeditor.controls.codetext.LaTeXObject.LaTeXLine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The keyword scanner and the sorted split list under the editor's LaTeX parsing. */
@RunWith(RobolectricTestRunner.class)
public class AhoCorasickTest {
	/** Reports "word@end " per match and "." at the end; a "%" match consumes the rest of the text. */
	static String scan(AhoCorasick<String> ac, final String text) {
		final StringBuilder out = new StringBuilder();
		ac.findLongestNotOverlaping(new SpannableStringBuilder(text), 0, 100, new AhoCorasick.CallbackAhoCorasick<String>() {
			public int matchFound(AhoCorasick<String> e, String word, int end) {
				out.append(word.replace("\n", "|")).append('@').append(end).append(' ');
				return word.equals("%") ? text.length() : end;
			}

			public void matchingFinished() {
				out.append('.');
			}
		});
		return out.toString();
	}

	@Test
	public void longestMatchesDoNotOverlap() {
		AhoCorasick<String> ac = new AhoCorasick<>();
		for (String w : new String[]{"\\", "\\\\", "\\section", "\\newcommand", "\\newcommand*", "<<", "\n", "%", "{", "{"})
			ac.addWord(w);
		ac.construct();
		assertEquals(".", scan(ac, ""));
		// longest word wins; equal words share a node and are both reported
		assertEquals("\\newcommand*@11 {@12 {@12 .", scan(ac, "\\newcommand*{"));
		assertEquals("\\newcommand@10 .", scan(ac, "\\newcommandx"));
		assertEquals("\\section@7 \\@8 .", scan(ac, "\\section\\x"));
		// the characters of "\\" are not reused for "\section"
		assertEquals("\\\\@1 .", scan(ac, "\\\\section"));
		// a word found through a failure link after a broken prefix ("<" of "<<")
		assertEquals("<<@2 |@4 .", scan(ac, "a<<<\n"));
		assertEquals("|@1 .", scan(ac, "<\n"));
		// a result beyond the match skips the text, and the match is not reported again
		assertEquals("%@0 .", scan(ac, "%ab cd"));
		assertEquals("|@0 %@1 .", scan(ac, "\n%\\section{"));
	}

	@Test
	public void sortedSplitArrayKeepsOrderAcrossTheGap() {
		SortedSplitArray<LaTeXLine> a = new SortedSplitArray<LaTeXLine>(0) {
			public LaTeXLine[] newArray(int size) {
				return new LaTeXLine[size];
			}
		};
		for (int v : new int[]{1, 2, 2, 2, 5, 8})
			a.insertValueAtEndOfFirstSegment(new LaTeXLine(v));
		assertEquals("1 2 2 2 5 8", values(a));
		// first/last among equal values; a missing value gives its neighbours
		assertEquals("1 3 4 3 6 0", a.findFirst(2) + " " + a.findLast(2) + " " + a.findFirst(3) + " "
				+ a.findLast(3) + " " + a.findFirst(9) + " " + a.findLast(0));
		a.removeRange(1, 2);
		a.secondSegmentDelta += 10;
		a.insertValueAtEndOfFirstSegment(new LaTeXLine(12));
		assertEquals("1 12 12 12 15 18", values(a));
		assertEquals("1 3 4 0", a.findFirst(12) + " " + a.findLast(12) + " " + a.findFirst(13) + " " + a.findLast(11));
		a.removeRange(6, 6);
		assertEquals("1 12 12 12 15 18", values(a));
		a.removeRange(1, 4);
		assertEquals("1 15 18", values(a));
		a.removeRange(0, 2);
		assertEquals("18", values(a));
		assertNull(a.getValueAt(1));
	}

	static String values(SortedSplitArray<LaTeXLine> a) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < a.size(); i++)
			b.append(i == 0 ? "" : " ").append(a.getValueAt(i).withDelta());
		return b.toString();
	}
}
