/*
 * Defines the span objects that mark ranges of a LaTeX text held in a LaTeXSpannableStringBuilder.
 * Each object stores a start position, a delta added by withDelta to get its current offset, and a
 * length; it colors its range through updateDrawState and reports touch ranges. Static factory
 * methods parse a command at reference.position, usually read a braced argument with getRequired,
 * and fall back to a plain LaTeXCommand when the argument is missing or not recognised. Block
 * borders each copy the previous border's stack of open PluginBlocks and then push or pop their
 * own block. Several objects register themselves with the builder when created and unregister in
 * destroy.
 */
package cz.brivimex.latexeditor.controls.codetext;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;
import android.view.View;

import cz.brivimex.latexeditor.library.interfaces.PluginBlock;
import cz.brivimex.latexeditor.library.interfaces.SectionsAdapter;

import java.util.Stack;

/**
 * Base class for all objects. This object has defined position and length.
 * Also delta for offset is defined.
 */
public abstract class LaTeXObject extends CharacterStyle implements ToIntComparable<Integer>, UpdateAppearance, LaTeXSpannableStringBuilder.LongClickableSpan {
    /**
     * Colors applied by updateDrawState: the symbol color is the default for any subclass that
     * does not override drawing, the control-sequence color is shared by the command-like
     * subclasses, and the comment color is used only by LaTeXComment.
     */
    public static final int COLOR_SYMBOL = 0xffCC8000;
    public static final int COLOR_CONTROL_SEQUENCE = 0xff800000;
    public static final int COLOR_COMMENT = 0xffA0A0A0;

    // Only created on API levels below 14
    static final LaTeXObject DUMMY_TEX_BLOCK  = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? null : new LaTeXObject(0){};

    /**
     * Start offset as stored; the current offset in the text is withDelta(), so code that compares
     * against live text positions must add delta.
     */
    protected int position;
    /**
     * Number of characters covered, counted from withDelta(); it stays 0 unless a constructor or
     * setBlock assigns it.
     */
    protected int length;
    /**
     * Absolute end offset cached by setSpan as withDelta() + length; it is stale until setSpan
     * runs again after a delta change.
     */
    protected int end;
    protected int delta = 0;
    /**
     * Set by onTouchDown and cleared by onTouchUp; drawing code in subclasses reads it to choose a
     * background.
     */
    protected boolean touched;

    public LaTeXObject(int position){
        this.position = position;
    }

    /**
     * Reads a braced argument starting at reference.position and bounded by end, and returns the
     * text between '{' and the first '}' with leading and trailing spaces removed. It returns null
     * when the first non-space character is not '{' or when no '}' appears before end.
     * reference.position is always moved to where the scan stopped, so callers restore it
     * themselves. Example: "  { sec 1 }" from 0 skips to '{' at 2, collects "sec 1 " with one
     * trailing space, meets '}' at 10, returns "sec 1" and leaves position 11.
     */
    private static String getRequired(LaTeXSpannableStringBuilder builder, ReferenceData reference, int end){
        int i;
        // Starting at '\0' means an empty range (position already at end) yields null.
        char c='\0';
        // skip all spaces
        for (i=reference.position;i<end;i++){
            c = builder.charAt(i);
            if(c!=' ')
                break;
        }
        String content=null;
        if(c=='{') {
            // skip all spaces inside block
            for (i++;i<end;i++){
                c = builder.charAt(i);
                if(c!=' ')
                    break;
            }
            StringBuilder b = new StringBuilder();
            boolean ok = false;
            // trailing spaces are not part of the content
            int spaces = 0;
            for (;i<end;i++){
                c = builder.charAt(i);
                // The first '}' closes the argument; braces are not counted, so "{a{b}c}" gives
                // "a{b". An empty "{}" gives "", not null.
                if(c=='}'){
                    i++;
                    ok=true;
                    break;
                }
                if(c==' ')
                    spaces++;
                else
                    spaces = 0;
                b.append(c);
            }
            // Without a closing brace before end, content stays null even though position has
            // advanced to end.
            if(ok){
                content = b.substring(0, b.length()-spaces);
            }
        }
        reference.position = i;
        return content;
    }

    /**
     * Only LaTeXControlCommand overrides this, returning true when it holds argument content.
     */
    public boolean isControl(){
        return false;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(COLOR_SYMBOL);
    }

    @Override
    public void onLongClick(View widget){
    }

    /**
     * Clears touched and returns the current range [start, start + length), shifted by delta.
     */
    @Override
    public int[] onTouchUp(View widget){
        touched = false;
        int pos = withDelta();
        return new int[]{pos, pos + length};
    }

    @Override
    public int[] onTouchDown(View widget){
        // Marks the object touched so the next draw can switch to a touched look, and returns the
        // same shifted range as onTouchUp.
        touched = true;
        int pos = withDelta();
        return new int[]{pos, pos + length};
    }

    /**
     * Updates end of the range by delta.
     */
    public boolean setSpan(LaTeXSpannableStringBuilder text){
        // Base objects always accept the span; overrides return false when the object cannot be
        // placed.
        end = withDelta() + length;
        return true;
    }

    @Override
    public void setDelta(int delta){
        this.delta = delta;
    }

    @Override
    public int getValue() {
        return position;
    }

    @Override
    public void setValue(int value) {
        position = value;
    }

    /**
     * Current offset of the object, e.g. position 10 with delta 3 gives 13.
     */
    public int withDelta(){
        return position + delta;
    }

    @Override
    public int compareTo(Integer another) {
        // Compares the stored position without delta by subtraction; getValue and setValue also
        // use the raw position.
        return position - another;
    }

    public boolean isTouchable(){
        return false;
    }

    public void destroy(){
    }

    // ----- Additional basic inners
    // Very basic inner class - delegates to its parent
    static class LaTeXInner extends LaTeXObject{

        LaTeXObject parent;
        /**
         * The start is taken from the parent's shifted offset at construction time, and the
         * inner's own delta starts at 0; later changes to the parent's delta do not move it.
         */
        public LaTeXInner(LaTeXObject parent) {
            super(parent.withDelta());
            this.parent = parent;
        }

        @Override
        public boolean setSpan(LaTeXSpannableStringBuilder text){
            // Fails whenever the parent fails, and otherwise measures the end with the parent's
            // length because the inner's own length stays 0.
            if (!parent.setSpan(text))
                return false;
            end = withDelta() + parent.length;
            return true;
        }

        @Override
        public boolean isTouchable(){
            return parent.isTouchable();
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            parent.updateDrawState(ds);
        }

        @Override
        public int[] onTouchDown(View widget){
            return parent.onTouchDown(widget);
        }

        @Override
        public int[] onTouchUp(View widget){
            return parent.onTouchUp(widget);
        }

    }

    // ----- LAYERS SUPPORT

    /**
     * Basic block class. This object contains reference to some PluginBlock and has defined length.
     * It is touchable.
     */
    public static class LaTeXBlock extends LaTeXObject{

        /**
         * The plugin block whose colors and plugin this object uses; setSpan rejects the object
         * while it is null.
         */
        private PluginBlock block;
        /**
         * Set only by a successful setSpan; the touch and long-click handlers dereference it, so
         * they need setSpan to have run first.
         */
        private LaTeXSpannableStringBuilder builder;

        public LaTeXBlock(PluginBlock block, int position){
            super(position);
            // Passing the start as the end makes the initial length 0, so the block is not
            // clickable until setBlock is called with a later end.
            setBlock(block, position);
        }

        @Override
        public boolean isTouchable(){
            return true;
        }

        public boolean isClickable(){
            return block != null && length > 0;
        }

        @Override
        public boolean setSpan(LaTeXSpannableStringBuilder text){
            // Unlike the base version, this does not update end; it rejects a null block or a
            // negative length, which happens when setBlock received an end before the start.
            if(block == null || length < 0)
                return false;
            builder = text;
            return true;
        }

        /**
         * end is an absolute offset, so the length is measured from the current shifted start:
         * start 5 with delta 2 and end 20 gives length 13.
         */
        public void setBlock(PluginBlock block, int end){
            this.block = block;
            length = end - withDelta();
        }

        public LaTeXObject getObject() {
            return new LaTeXInner(this);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Sets only the background from the block's two colors; the text color is left
            // unchanged.
            if (touched)
                ds.bgColor = block.getTouchedBgColor();
            else
                ds.bgColor = block.getBgColor();
        }

        /**
         * Takes the border returned by blockBorders.findLast(pos), uses its shifted offset as the
         * lower bound (0 when there is none), raises a bound of 0 to 1, and returns the index from
         * blocks.findFirst at that bound.
         */
        private int getStartBlockIndex(int pos){
            int startBlockBorderIndex = builder.blockBorders.findLast(pos);
            LaTeXBlockBorder startBlockBorder = builder.blockBorders.getValueAt(startBlockBorderIndex);
            int start = startBlockBorder == null ? 0 : startBlockBorder.withDelta();
            if(start == 0)
                start = 1;
            return builder.blocks.findFirst(start);
        }

        /**
         * Upper bound comes from the border returned by blockBorders.findFirst(pos); with none,
         * builder.length() + 1 is used, one past the text, and blocks.findLast picks the last
         * block index.
         */
        private int getEndBlockIndex(int pos){
            int endBlockBorderIndex = builder.blockBorders.findFirst(pos);
            LaTeXBlockBorder endBlockBorder = builder.blockBorders.getValueAt(endBlockBorderIndex);
            int end = endBlockBorder == null ? builder.length() + 1 : endBlockBorder.withDelta();
            return builder.blocks.findLast(end);
        }

        @Override
        public void onLongClick(View widget){
            // Opens the plugin over the whole run of blocks between the surrounding borders, from
            // the first block's shifted start to the last block's end, not just over this block.
            int pos = withDelta();
            int startBlockIndex = getStartBlockIndex(pos);
            int endBlockIndex = getEndBlockIndex(pos);
            LaTeXBlock blockStart = builder.blocks.getValueAt(startBlockIndex);
            LaTeXBlock blockEnd = builder.blocks.getValueAt(endBlockIndex);
            builder.openData(block.getPlugin(), blockStart.withDelta(), blockEnd.withDelta() + blockEnd.length);
        }

        @Override
        public int[] onTouchDown(View widget){
            // pos and posStart both start at the current offset; posStart and posEnd are replaced
            // by the first and last block's bounds when the loop runs, and otherwise this block's
            // own range is returned.
            int pos = withDelta();
            int posStart = withDelta();
            int posEnd = posStart + length;
            int startBlockIndex = getStartBlockIndex(pos);
            int endBlockIndex = getEndBlockIndex(pos);
            // Each block in the run is marked touched, so the whole group is highlighted together
            // and the returned range spans the group.
            for(int i=startBlockIndex; i<=endBlockIndex; i++){
                LaTeXBlock block = builder.blocks.getValueAt(i);
                block.onTouchDownInternal(widget);
                if(i == startBlockIndex)
                    posStart = block.withDelta();
                if(i == endBlockIndex)
                    posEnd = block.withDelta() + block.length;
            }
            return new int[]{posStart, posEnd};
        }

        @Override
        public int[] onTouchUp(View widget){
            // Mirrors onTouchDown: clears touched on every block in the same run and returns the
            // group's combined range.
            int pos = withDelta();
            int posStart = withDelta();
            int posEnd = posStart + length;
            int startBlockIndex = getStartBlockIndex(pos);
            int endBlockIndex = getEndBlockIndex(pos);
            for(int i=startBlockIndex; i<=endBlockIndex; i++){
                LaTeXBlock block = builder.blocks.getValueAt(i);
                block.onTouchUpInternal(widget);
                if(i == startBlockIndex)
                    posStart = block.withDelta();
                if(i == endBlockIndex)
                    posEnd = block.withDelta() + block.length;
            }
            return new int[]{posStart, posEnd};
        }

        /**
         * Calls the base touch handler directly, because calling onTouchDown on another block
         * would run this group version again for that block.
         */
        private void onTouchDownInternal(View widget){
            super.onTouchDown(widget);
        }

        private void onTouchUpInternal(View widget){
            super.onTouchUp(widget);
        }

    }

    /**
     * Basic String class drawn in bold. This object has defined length.
     */
    public static class LaTeXString extends LaTeXObject{

        /**
         * Unlike the other constructors, this one sets the length directly rather than deriving it
         * from a parse position.
         */
        public LaTeXString(int position, int length){
            super(position);
            this.length = length;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Applies the base symbol color, then asks for a bold variant of the current typeface;
            // when the result is not actually bold, fake bold is used instead.
            super.updateDrawState(ds);
            ds.setTypeface(Typeface.create(ds.getTypeface(), Typeface.BOLD));
            if (!ds.getTypeface().isBold())
                ds.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
        }
    }

    // String Inner Classes

    /**
     * Command String class with defined length.
     */
    public static class LaTeXCommandString extends LaTeXString{

        public LaTeXCommandString(int position, int length){
            super(position, length);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Does not call super, so command strings get only the control-sequence color and are
            // not drawn in bold.
            ds.setColor(COLOR_CONTROL_SEQUENCE);
        }

    }

    /**
     * Command class. Its length covers the command name made of letters.
     */
    public static class LaTeXCommand extends LaTeXObject{

        public LaTeXCommand(ReferenceData data, int position){
            super(position);
            // data.position must already be past the command name, since the length is measured
            // from start up to it.
            length = data.position - position;
        }

        public static LaTeXObject factory(SpannableStringBuilder builder, int end, ReferenceData reference){
            // Uses the current reference position as the start of the command.
            return factory(builder, reference.position, end, reference);
        }

        /**
         * Skips the character at reference.position, then consumes ASCII letters only and stops at
         * end or the first other character. Example: "\section{A}" at 0 stops at '{' at index 8,
         * gives length 8 and leaves reference.position at 8 for the caller to continue.
         */
        public static LaTeXObject factory(SpannableStringBuilder builder, int start, int end, ReferenceData reference){
            reference.position++;
            char c;
            while(reference.position < end){
                c = builder.charAt(reference.position);
                if ('A'<=c && c<='Z')
                    reference.position++;
                else if ('a'<=c && c<='z')
                    reference.position++;
                else
                    break;
            }
            return new LaTeXCommand(reference, start);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(COLOR_CONTROL_SEQUENCE);
        }

    }

    /**
     * Control Command class. It keeps the content of the required argument and its level.
     */
    public static class LaTeXControlCommand extends LaTeXObject implements SectionsAdapter.Section{

        /**
         * Argument text read by getRequired, exposed as the section title through getContent.
         */
        String content;
        /**
         * Level supplied by the caller and returned unchanged by getLevel.
         */
        int level;

        public LaTeXControlCommand(ReferenceData data, int start, String content, int level){
            super(start);
            this.length = data.position - start;
            this.content = content;
            this.level = level;
        }

        /**
         * Reads the argument from one past the original reference position; when it is missing the
         * object falls back to a plain command. Otherwise reference.position is reset to pos + 1
         * before construction, so the length ends one past the original position and does not
         * include the argument, whose text lives only in content.
         */
        public static LaTeXObject factory(LaTeXSpannableStringBuilder builder, int start, int end, ReferenceData reference, int level){
            int pos = reference.position;
            reference.position++;
            String content = getRequired(builder, reference, end);
            LaTeXObject object;
            if(content==null) {
                reference.position = pos;
                object = LaTeXCommand.factory(builder, start, end, reference);
            } else{
                reference.position = pos + 1;
                object = new LaTeXControlCommand(reference, start, content, level);
            }
            return object;
        }

        public LaTeXObject getObject() {
            return new LaTeXInner(this);
        }

        @Override
        public int getBeginPosition() {
            return withDelta();
        }

        @Override
        public boolean isControl(){
            // Objects built by factory always have non-null content, since a null argument leads
            // to a plain LaTeXCommand instead.
            return content != null;
        }

        @Override
        public String getContent() {
            return content;
        }

        @Override
        public int getLevel() {
            return level;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(COLOR_CONTROL_SEQUENCE);
        }

    }

    /**
     * Simple Comment class - its length is until end of the line.
     */
    public static class LaTeXComment extends LaTeXObject{

        public LaTeXComment(ReferenceData data, int start){
            super(start);
            length = data.position - start;
        }

        /**
         * Scans from reference.position to the first newline or end; the newline is excluded and
         * reference.position is left on it. Example: "% hi\nx" from 0 stops at 4, giving length 4.
         */
        public static LaTeXObject factory(LaTeXSpannableStringBuilder builder, int end, ReferenceData reference){
            int start = reference.position;
            int pos = reference.position;
            for(; pos < end; pos++){
                if(builder.charAt(pos) == '\n')
                    break;
            }
            reference.position = pos;
            return new LaTeXComment(reference, start);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(COLOR_COMMENT);
        }

    }

    /**
     * Line object with a position only.
     */
    public static class LaTeXLine extends LaTeXObject implements ToIntComparable<Integer> {

        /**
         * Only a position is set, so the length stays 0 and drawing uses the base symbol color.
         */
        public LaTeXLine(int position){
            super(position);
        }

    }

    /**
     * Begin Command class. It starts a defined block.
     */
    public static class LaTeXBegin extends LaTeXBlockStart {

        public LaTeXBegin(PluginBlock block, int position, LaTeXBlockBorder previous, int length){
            super(block, position, previous, length);
        }

        /**
         * When the argument names a block registered in builder.beginEndBlocks, creates a
         * LaTeXBegin covering start through the closing brace (length = reference.position -
         * start; e.g. start 0 and a brace consumed to 15 gives 15), chained to reference.border.
         * Both branches restore reference.position to the original value; an unknown or missing
         * name is parsed as a plain command.
         */
        public static LaTeXObject factory(LaTeXSpannableStringBuilder builder, int start, int end, ReferenceData reference){
            int pos = reference.position;
            reference.position++;
            String content = getRequired(builder, reference, end);
            LaTeXObject object;
            if(content != null) {
                PluginBlock block = builder.beginEndBlocks.get(content);
                if(block != null){
                    object = new LaTeXBegin(block, start, reference.border, reference.position - start);
                    reference.position = pos;
                    return object;
                }
            }
            reference.position = pos;
            object = LaTeXCommand.factory(builder, start, end, reference);
            return object;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(COLOR_CONTROL_SEQUENCE);
        }

    }

    /**
     * End Command class. It ends a defined block.
     */
    public static class LaTeXEnd extends LaTeXBlockEnd {

        public LaTeXEnd(PluginBlock block, int position, LaTeXBlockBorder previous, int length){
            super(block, position, previous, length);
        }

        /**
         * Same parsing as LaTeXBegin.factory, but a registered name yields a LaTeXEnd that pops
         * the block from the copied stack when it is on top.
         */
        public static LaTeXObject factory(LaTeXSpannableStringBuilder builder, int start, int end, ReferenceData reference){
            int pos = reference.position;
            reference.position++;
            String content = getRequired(builder, reference, end);
            LaTeXObject object;
            if(content != null) {
                PluginBlock block = builder.beginEndBlocks.get(content);
                if(block != null){
                    object = new LaTeXEnd(block, start, reference.border, reference.position - start);
                    reference.position = pos;
                    return object;
                }
            }
            reference.position = pos;
            object = LaTeXCommand.factory(builder, start, end, reference);
            return object;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(COLOR_CONTROL_SEQUENCE);
        }

    }

    /**
     * Include Command class. A long click opens the included file.
     */
    public static class LaTeXObjectInclude extends LaTeXString {

        LaTeXSpannableStringBuilder builder;
        String content;

        public LaTeXObjectInclude(LaTeXSpannableStringBuilder builder, String content, int position, int length){
            super(position, length);
            this.builder = builder;
            this.content = content;
        }

        /**
         * A braced argument gives an include object spanning from start through the closing brace,
         * and reference.position is restored to its original value; without an argument a plain
         * command is built.
         */
        public static LaTeXObject factory(LaTeXSpannableStringBuilder builder, int start, int end, ReferenceData reference){
            int pos = reference.position;
            reference.position++;
            String content = getRequired(builder, reference, end);
            LaTeXObject object;
            if(content != null) {
                object = new LaTeXObjectInclude(builder, content, start, reference.position - start);
                reference.position = pos;
            } else{
                reference.position = pos;
                object = LaTeXCommand.factory(builder, start, end, reference);
            }
            return object;
        }

        public LaTeXObject getObject() {
            return new LaTeXInner(this);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(COLOR_CONTROL_SEQUENCE);
            // Picks one of two backgrounds depending on touched, on top of the control-sequence
            // text color.
            if (touched)
                ds.bgColor = 0x66008800;
            else
                ds.bgColor = 0x33008800;
        }

        @Override
        public void onLongClick(View widget){
            // Passes the raw argument text to the builder, which opens the file.
            builder.openFile(content);
        }

    }

    /**
     * New Command class. It registers itself in the builder.
     */
    public static class LaTeXObjectNewCommand extends LaTeXString {

        LaTeXSpannableStringBuilder builder;
        String content;
        /**
         * Span from start through the closing brace; length covers only up to one past the
         * original reference position and is the part drawn in bold.
         */
        int fullLength;

        public LaTeXObjectNewCommand(LaTeXSpannableStringBuilder builder, String content, int position, int length, int fullLength){
            super(position, length);
            this.builder = builder;
            this.content = content;
            this.fullLength = fullLength;
        }

        /**
         * Example: with start 0, original position 11 and the argument consumed up to 20, the
         * drawn length is 12 and fullLength is 20. The object is registered with the builder as
         * soon as it is created, and destroy removes it again.
         */
        public static LaTeXObject factory(LaTeXSpannableStringBuilder builder, int start, int end, ReferenceData reference){
            int pos = reference.position;
            reference.position++;
            String content = getRequired(builder, reference, end);
            LaTeXObject object;
            if(content != null) {
                object = new LaTeXObjectNewCommand(builder, content, start, pos - start + 1, reference.position - start);
                builder.addNewCommand((LaTeXObjectNewCommand) object);
                reference.position = pos;
            } else{
                reference.position = pos;
                object = LaTeXCommand.factory(builder, start, end, reference);
            }
            return object;
        }

        /**
         * Absolute end of the whole command, argument included, shifted by delta.
         */
        public int getEnd(){
            return withDelta() + fullLength;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(COLOR_CONTROL_SEQUENCE);
        }

        @Override
        public void destroy(){
            // Unregisters from the builder so the builder does not keep an object whose text is
            // gone.
            builder.removeNewCommand(this);
            super.destroy();
        }
    }

    /**
     * Package Command class. It registers itself in the builder.
     */
    public static class LaTeXObjectPackage extends LaTeXString {

        LaTeXSpannableStringBuilder builder;
        String content;
        int fullLength;

        public LaTeXObjectPackage(LaTeXSpannableStringBuilder builder, String content, int position, int length, int fullLength){
            super(position, length);
            this.builder = builder;
            this.content = content;
            this.fullLength = fullLength;
        }

        /**
         * Works like LaTeXObjectNewCommand.factory: the drawn length ends one past the original
         * position, fullLength reaches the closing brace, and the object is registered with the
         * builder via addPackage.
         */
        public static LaTeXObject factory(LaTeXSpannableStringBuilder builder, int start, int end, ReferenceData reference){
            int pos = reference.position;
            reference.position++;
            String content = getRequired(builder, reference, end);
            LaTeXObject object;
            if(content != null) {
                object = new LaTeXObjectPackage(builder, content, start, pos - start + 1, reference.position - start);
                builder.addPackage((LaTeXObjectPackage) object);
                reference.position = pos;
            } else{
                reference.position = pos;
                object = LaTeXCommand.factory(builder, start, end, reference);
            }
            return object;
        }

        /**
         * Absolute end of the package command including its argument.
         */
        public int getEnd(){
            return withDelta() + fullLength;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(COLOR_CONTROL_SEQUENCE);
        }

        @Override
        public void destroy(){
            // Undoes the registration made by factory.
            builder.removePackage(this);
            super.destroy();
        }
    }

    /**
     * Document Class Command class. It registers itself in the builder.
     */
    public static class LaTeXObjectDocumentClass extends LaTeXString {

        LaTeXSpannableStringBuilder builder;
        int fullLength;

        public LaTeXObjectDocumentClass(LaTeXSpannableStringBuilder builder, int position, int length, int fullLength){
            super(position, length);
            this.builder = builder;
            this.fullLength = fullLength;
        }

        /**
         * Scans the optional and required arguments after the command with bracket matching rather
         * than getRequired, so "[...]" and nested groups are accepted. The first character must be
         * '{', '[', a space or a newline, otherwise a plain command is built. Inside a group any
         * character is skipped; outside one, spaces and newlines are passed over and any other
         * character ends the scan.
         */
        public static LaTeXObject factory(LaTeXSpannableStringBuilder builder, int start, int end, ReferenceData reference){
            int pos = reference.position;
            reference.position++;
            // Here we have to loop until we have all or we found any error
            Stack<Character> stack = new Stack<>();
            boolean begin = true;
            boolean ok = true;
            int i;
            for(i = reference.position; i < end; i++) {
                char c = builder.charAt(i);
                // Example: with start 0 and original position 13, "[a4]{article}\n" starting at 14
                // opens and closes both groups, keeps the newline at 27 and stops at the next
                // non-space character at 28, giving fullLength 28 and length 14.
                if(begin){
                    if( c == '{'){
                        begin = false;
                        stack.push('}');
                    } else if(c == '['){
                        begin = false;
                        stack.push(']');
                    } else if(c == ' ' || c == '\n'){
                        begin = false;
                    } else{
                        ok = false;
                        break;
                    }
                } else{
                    // -1 never equals a char, so with an empty stack no character counts as a
                    // closer.
                    int lookingFor = -1;
                    if (!stack.isEmpty())
                        lookingFor = stack.peek();
                    // A closer that does not match the top (e.g. ']' while '}' is expected) falls
                    // through and is skipped like any character inside a group.
                    if(c == lookingFor){
                        stack.pop();
                    } else if(c == '{'){
                        stack.push('}');
                    } else if(c == '['){
                        stack.push(']');
                    } else if(c == ' ' || c == '\n'){
                        // these are allowed, nothing changed
                    } else if(stack.isEmpty()) {
                        break;
                    }
                }
            }
            LaTeXObject object;
            // ok stays true when the scan range is empty, giving an object with no argument text
            // scanned.
            if(ok){
                object = new LaTeXObjectDocumentClass(builder, start,  pos - start + 1, i - start);
                builder.addDocumentClass((LaTeXObjectDocumentClass) object);
                reference.position = pos;
            } else{
                reference.position = pos;
                object = LaTeXCommand.factory(builder, start, end, reference);
            }
            return object;
        }

        /**
         * Absolute end of the document class command including its arguments.
         */
        public int getEnd(){
            return withDelta() + fullLength;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(COLOR_CONTROL_SEQUENCE);
        }

        @Override
        public void destroy(){
            builder.removeDocumentClass(this);
            super.destroy();
        }
    }

    // BLOCK CLASSES

    /**
     * Base Block Command class. This class is used as reference for start and end blocks.
     * It keeps the stack of opened blocks.
     */
    public static abstract class LaTeXBlockBorder extends LaTeXString{

        /**
         * Snapshot of the blocks open after this border: each subclass copies the previous
         * border's stack and then pushes or pops its own block.
         */
        Stack<PluginBlock> stack;

        public LaTeXBlockBorder(int position, int length) {
            super(position, length);
        }

        @SuppressWarnings("unchecked")
        public void setPrevious(LaTeXBlockBorder previous){
            if(previous != null)
                stack = (Stack<PluginBlock>) previous.stack.clone();
            else
                stack = new Stack<>();
        }

        public LaTeXObject getObject(){
            return new LaTeXInner(this);
        }

        public abstract PluginBlock getActiveBlock();

        /**
         * Tells whether the given border's stack is the one this border's stack was built from,
         * i.e. whether it can be the border directly before this one.
         */
        public abstract boolean isPrevious(LaTeXBlockBorder blockBorder);

    }

    /**
     * Start Block Command class. This is used as start for blocks.
     */
    public static class LaTeXBlockStart extends LaTeXBlockBorder {

        private PluginBlock block;

        /**
         * block is assigned before setPrevious, which the override needs because it pushes this
         * block.
         */
        public LaTeXBlockStart(PluginBlock block, int position, LaTeXBlockBorder previous, int length){
            super(position, length);
            this.block = block;
            setPrevious(previous);
        }

        @Override
        public void setPrevious(LaTeXBlockBorder previous){
            super.setPrevious(previous);
            // After the copy the stack is the previous stack plus this block, so the active block
            // is always this block.
            stack.push(block);
        }

        @Override
        public boolean isPrevious(LaTeXBlockBorder blockBorder) {
            // Rebuilds the predecessor by dropping this border's top. A null predecessor fits only
            // when this block is the outermost one (size 1). Example: previous [A] and this [A, B]
            // have sizes 1 = 2 - 1 and equal first elements, so the result is true.
            if(blockBorder == null)
                return stack.size() == 1;
            if(stack == blockBorder.stack)
                return true;
            if(stack == null || blockBorder.stack == null)
                return false;
            if(stack.size() - 1 != blockBorder.stack.size())
                return false;
            for(int i=0; i<stack.size() - 1; i++){
                // Blocks are compared by identity, matching the identity check used when ends pop
                // blocks.
                if(stack.get(i) != blockBorder.stack.get(i))
                    return false;
            }
            return true;
        }

        @Override
        public PluginBlock getActiveBlock() {
            return block;
        }
    }

    /**
     * End Block Command class. This is used as end for blocks.
     */
    public static class LaTeXBlockEnd extends LaTeXBlockBorder {

        PluginBlock block;
        boolean popped;

        public LaTeXBlockEnd(PluginBlock block, int position, LaTeXBlockBorder previous, int length){
            super(position, length);
            this.block = block;
            setPrevious(previous);
        }

        @Override
        public void setPrevious(LaTeXBlockBorder previous){
            // Pops only when the top is this exact block; an end that does not match the top
            // leaves the copied stack unchanged and popped false.
            super.setPrevious(previous);
            popped = false;
            if(!stack.isEmpty()){
                PluginBlock p = stack.peek();
                if(p == block) {
                    popped = true;
                    stack.pop();
                }
            }
        }

        @Override
        public PluginBlock getActiveBlock() {
            // The block that encloses the text after this end, or null at top level.
            return stack.isEmpty() ? null : stack.peek();
        }

        @Override
        public boolean isPrevious(LaTeXBlockBorder blockBorder) {
            // The predecessor is this stack plus this block when a pop happened, otherwise the
            // same stack. Example: previous [A, B] and an end of B gives [A], popped; 1 + 1 = 2, A
            // matches, and B is the previous top, so the result is true. A null predecessor fits
            // only when nothing was popped and the stack is empty.
            if(blockBorder == null)
                return !popped && stack.isEmpty();
            if(stack == blockBorder.stack)
                return true;
            if(stack == null || blockBorder.stack == null)
                return false;
            if(popped ? stack.size() + 1 != blockBorder.stack.size() : stack.size() != blockBorder.stack.size())
                return false;
            for(int i=0; i<stack.size(); i++){
                if(stack.get(i) != blockBorder.stack.get(i))
                    return false;
            }
            if(popped && block != blockBorder.stack.peek())
                return false;
            return true;
        }

    }

    /**
     * Block border that ends its block when it is the active one, otherwise starts it.
     */
    public static class LaTeXBlockStartEnd extends LaTeXBlockBorder {

        boolean popped;
        PluginBlock block;

        public LaTeXBlockStartEnd(PluginBlock block, int position, LaTeXBlockBorder previous, int length){
            super(position, length);
            this.block = block;
            setPrevious(previous);
        }

        @Override
        public void setPrevious(LaTeXBlockBorder previous){
            // Toggles: pops the block when it is on top, otherwise pushes it, so the same command
            // both opens and closes a block.
            super.setPrevious(previous);
            popped = false;
            if(!stack.isEmpty()){
                PluginBlock p = stack.peek();
                if(p == block) {
                    popped = true;
                    stack.pop();
                }
            }
            if(!popped)
                stack.push(block);
        }

        @Override
        public PluginBlock getActiveBlock() {
            // Block enclosing the text after the toggle, or null when none is open.
            return stack.isEmpty() ? null : stack.peek();
        }

        @Override
        public boolean isPrevious(LaTeXBlockBorder blockBorder) {
            // With no previous border, a toggle qualifies only if it opened the outermost block.
            if(blockBorder == null)
                return !popped && stack.size() == 1;
            if(stack == blockBorder.stack)
                return true;
            if(stack == null || blockBorder.stack == null)
                return false;
            // When popped, the predecessor is this stack plus this block; when pushed, it is this
            // stack without its top. Example: previous [A] and a toggle of A gives [] with popped
            // true; 0 + 1 = 1 and A is the previous top, so the result is true.
            if(popped ? stack.size() + 1 != blockBorder.stack.size() : stack.size() - 1 != blockBorder.stack.size())
                return false;
            int l = popped ? stack.size() : stack.size() - 1;
            for(int i=0; i<l; i++){
                if(stack.get(i) != blockBorder.stack.get(i))
                    return false;
            }
            if(popped && block != blockBorder.stack.peek())
                return false;
            return true;
        }

    }

}
