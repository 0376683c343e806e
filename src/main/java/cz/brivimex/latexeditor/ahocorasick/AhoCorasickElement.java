/*
 * Defines the words the matcher stores: each element's toString() is its pattern, and
 * getLaTeXObject turns a match into a LaTeXObject. The string-based elements compute the start as
 * reference.position - length + 1, which treats position as the match's last character: "\\begin"
 * (6 characters) ending at 15 starts at 10. Most hand the start, end and text to a LaTeXObject
 * factory. The block elements instead move reference.position itself back to the start.
 */
package cz.brivimex.latexeditor.ahocorasick;

import cz.brivimex.latexeditor.controls.codetext.LaTeXObject;
import cz.brivimex.latexeditor.controls.codetext.LaTeXSpannableStringBuilder;
import cz.brivimex.latexeditor.controls.codetext.ReferenceData;
import cz.brivimex.latexeditor.library.interfaces.PluginBlock;

public abstract class AhoCorasickElement {
    /**
     * Only the newline element returns true, which lets callers tell line breaks apart from other
     * matches.
     */
    public boolean isLine() {
        return false;
    }

    public abstract LaTeXObject getLaTeXObject(
            LaTeXSpannableStringBuilder text, int end, ReferenceData reference);

    public static class AhoCorasickElementString extends AhoCorasickElement {
        /**
         * Pattern text; its length is cached for the start arithmetic.
         */
        String el;
        int length;

        public AhoCorasickElementString(String el) {
            this.el = el;
            length = el.length();
        }

        @Override
        public LaTeXObject getLaTeXObject(LaTeXSpannableStringBuilder text, int end, ReferenceData reference) {
            // A plain span covering exactly the matched characters.
            return new LaTeXObject.LaTeXString(reference.position - length + 1, length);
        }

        @Override
        public String toString() {
            return el;
        }
    }

    public static class AhoCorasickElementControlCommand extends AhoCorasickElementString {
        /**
         * Passed unchanged to the control-command factory.
         */
        int level;

        public AhoCorasickElementControlCommand(String el, int level) {
            super(el);
            this.level = level;
        }

        @Override
        public LaTeXObject getLaTeXObject(LaTeXSpannableStringBuilder text, int end, ReferenceData reference) {
            // The factory gets the match start and may read onward up to end.
            return LaTeXObject.LaTeXControlCommand.factory(text, reference.position - length + 1, end, reference, level);
        }

    }

    public static class AhoCorasickElementBlockStartEnd extends AhoCorasickElementString {
        PluginBlock block;

        public AhoCorasickElementBlockStartEnd(PluginBlock block, String el) {
            super(el);
            this.block = block;
        }

        @Override
        public LaTeXObject getLaTeXObject(LaTeXSpannableStringBuilder text, int end, ReferenceData reference) {
            // Unlike the other string elements, this changes the caller's reference: position
            // moves from the last character to the start. For length 4 ending at 20, it becomes
            // 17.
            reference.position += -length + 1;
            return new LaTeXObject.LaTeXBlockStartEnd(block, reference.position, reference.border, length);
        }
    }

    public static class AhoCorasickElementBlockStart extends AhoCorasickElementString {
        PluginBlock block;

        public AhoCorasickElementBlockStart(PluginBlock block, String el) {
            super(el);
            this.block = block;
        }

        @Override
        public LaTeXObject getLaTeXObject(LaTeXSpannableStringBuilder text, int end, ReferenceData reference) {
            // Same position shift as the block start-end element.
            reference.position += -length + 1;
            return new LaTeXObject.LaTeXBlockStart(block, reference.position, reference.border, length);
        }
    }

    public static class AhoCorasickElementBlockEnd extends AhoCorasickElementString {
        PluginBlock block;

        public AhoCorasickElementBlockEnd(PluginBlock block, String el) {
            super(el);
            this.block = block;
        }

        @Override
        public LaTeXObject getLaTeXObject(LaTeXSpannableStringBuilder text, int end, ReferenceData reference) {
            // Same position shift as the block start-end element.
            reference.position += -length + 1;
            return new LaTeXObject.LaTeXBlockEnd(block, reference.position, reference.border, length);
        }
    }

    /**
     * A one-character pattern "\n"; its object is placed at position itself, with no length
     * arithmetic.
     */
    public static class AhoCorasickElementNewLine extends AhoCorasickElement {

        @Override
        public boolean isLine() {
            return true;
        }

        @Override
        public LaTeXObject getLaTeXObject(LaTeXSpannableStringBuilder text, int end, ReferenceData reference) {
            return new LaTeXObject.LaTeXLine(reference.position);
        }

        @Override
        public String toString() {
            return "\n";
        }
    }

    public static class AhoCorasickElementPackage extends AhoCorasickElementString {
        public AhoCorasickElementPackage() {
            super("\\usepackage");
        }

        @Override
        public LaTeXObject getLaTeXObject(LaTeXSpannableStringBuilder text, int end, ReferenceData reference) {
            int start = reference.position - length + 1;
            return LaTeXObject.LaTeXObjectPackage.factory(text, start, end, reference);
        }
    }

    public static class AhoCorasickElementInclude extends AhoCorasickElementString {
        public AhoCorasickElementInclude() {
            super("\\include");
        }

        @Override
        public LaTeXObject getLaTeXObject(LaTeXSpannableStringBuilder text, int end, ReferenceData reference) {
            int start = reference.position - length + 1;
            return LaTeXObject.LaTeXObjectInclude.factory(text, start, end, reference);
        }
    }

    /**
     * \input goes through the same include factory as \include.
     */
    public static class AhoCorasickElementInput extends AhoCorasickElementString {
        public AhoCorasickElementInput() {
            super("\\input");
        }

        @Override
        public LaTeXObject getLaTeXObject(LaTeXSpannableStringBuilder text, int end, ReferenceData reference) {
            int start = reference.position - length + 1;
            return LaTeXObject.LaTeXObjectInclude.factory(text, start, end, reference);
        }
    }

    public static class AhoCorasickElementNewCommand extends AhoCorasickElementString {
        public AhoCorasickElementNewCommand() {
            super("\\newcommand");
        }

        @Override
        public LaTeXObject getLaTeXObject(LaTeXSpannableStringBuilder text, int end, ReferenceData reference) {
            int start = reference.position - length + 1;
            return LaTeXObject.LaTeXObjectNewCommand.factory(text, start, end, reference);
        }
    }

    /**
     * Shares the \newcommand factory. If both words are added, the scan reaches the asterisk node,
     * so the longer form replaces the pending shorter one.
     */
    public static class AhoCorasickElementNewCommandAsterisk extends AhoCorasickElementString {
        public AhoCorasickElementNewCommandAsterisk() {
            super("\\newcommand*");
        }

        @Override
        public LaTeXObject getLaTeXObject(LaTeXSpannableStringBuilder text, int end, ReferenceData reference) {
            int start = reference.position - length + 1;
            return LaTeXObject.LaTeXObjectNewCommand.factory(text, start, end, reference);
        }
    }

    public static class AhoCorasickElementDocumentClass extends AhoCorasickElementString {
        public AhoCorasickElementDocumentClass() {
            super("\\documentclass");
        }

        @Override
        public LaTeXObject getLaTeXObject(LaTeXSpannableStringBuilder text, int end, ReferenceData reference) {
            int start = reference.position - length + 1;
            return LaTeXObject.LaTeXObjectDocumentClass.factory(text, start, end, reference);
        }
    }

    public static class AhoCorasickElementBegin extends AhoCorasickElementString {

        public AhoCorasickElementBegin() {
            super("\\begin");
        }

        @Override
        public LaTeXObject getLaTeXObject(LaTeXSpannableStringBuilder text, int end, ReferenceData reference) {
            int start = reference.position - length + 1;
            return LaTeXObject.LaTeXBegin.factory(text, start, end, reference);
        }
    }

    public static class AhoCorasickElementEnd extends AhoCorasickElementString {
        public AhoCorasickElementEnd() {
            super("\\end");
        }

        @Override
        public LaTeXObject getLaTeXObject(LaTeXSpannableStringBuilder text, int end, ReferenceData reference) {
            int start = reference.position - length + 1;
            return LaTeXObject.LaTeXEnd.factory(text, start, end, reference);
        }
    }

    /**
     * Same span arithmetic as the plain string element, but produces a command-string object.
     */
    public static class AhoCorasickElementCommandString extends AhoCorasickElementString {
        public AhoCorasickElementCommandString(String el) {
            super(el);
        }

        @Override
        public LaTeXObject getLaTeXObject(LaTeXSpannableStringBuilder text, int end, ReferenceData reference) {
            return new LaTeXObject.LaTeXCommandString(reference.position - length + 1, length);
        }
    }

    /**
     * A single backslash pattern is a prefix of every command pattern, so a longer command word
     * that matches takes its place as the pending match. No start is computed here; the factory
     * receives only text, end and reference.
     */
    public static class AhoCorasickElementLaTeXCommand extends AhoCorasickElement {

        @Override
        public String toString() {
            return "\\";
        }

        @Override
        public LaTeXObject getLaTeXObject(LaTeXSpannableStringBuilder text, int end, ReferenceData reference) {
            return LaTeXObject.LaTeXCommand.factory(text, end, reference);
        }
    }

    /**
     * Like the backslash element: a one-character "%" pattern whose factory gets no computed
     * start.
     */
    public static class AhoCorasickElementLaTeXComment extends AhoCorasickElement {
        @Override
        public String toString() {
            return "%";
        }

        @Override
        public LaTeXObject getLaTeXObject(LaTeXSpannableStringBuilder text, int end, ReferenceData reference) {
            return LaTeXObject.LaTeXComment.factory(text, end, reference);
        }
    }
}
