/*
 * Keeps the text of a LaTeX document together with the objects parsed from it: commands, line
 * starts, plugin blocks and their borders, sectioning controls and includes. These objects are
 * served as spans. An Aho-Corasick automaton built in init scans the text. CallbackAhoCorasick
 * turns each match into entries appended to sorted split arrays, and getHighlightBlocks then
 * re-chains the plugin blocks that follow the scanned range. replace reparses only the lines an
 * edit touches and moves later entries by the change in length. Every read and write of the arrays
 * goes through a lock on objects.
 */
package cz.brivimex.latexeditor.controls.codetext;

import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.view.View;

import cz.brivimex.latexeditor.ahocorasick.AhoCorasick;
import cz.brivimex.latexeditor.ahocorasick.AhoCorasickElement;
import cz.brivimex.latexeditor.ahocorasick.SortedSplitArray;
import cz.brivimex.latexeditor.library.interfaces.EditorPlugin;
import cz.brivimex.latexeditor.library.interfaces.OnTextChangedListener;
import cz.brivimex.latexeditor.library.interfaces.PluginBlock;
import cz.brivimex.latexeditor.library.interfaces.SectionsAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Serves the sectioning commands found in the text as its sections through SectionsAdapter.
 */
public class LaTeXSpannableStringBuilder extends SpannableStringBuilder implements SectionsAdapter {
    /**
     * Receives the matches of one scan and appends the resulting lines, blocks and objects at the
     * end of the first segment of each array. mathBlock is the block still open, pluginBlock is
     * the plugin block active at the scan position, and newMathBlock is a block held back until
     * the scan reaches its start.
     */
    public class CallbackAhoCorasick implements AhoCorasick.CallbackAhoCorasick<AhoCorasickElement> {
        ReferenceData reference;
        LaTeXObject.LaTeXBlock mathBlock;
        PluginBlock pluginBlock;
        int start, end;
        LaTeXObject.LaTeXBlock newMathBlock;
        PluginBlock newPluginBlock;

        /**
         * block is the block already open at start, which getHighlightBlocks only creates when
         * scanning from 0. activeBlock is the plugin block in force at start.
         */
        public CallbackAhoCorasick(ReferenceData reference, int start, int end, LaTeXObject.LaTeXBlock block, PluginBlock activeBlock) {
            this.mathBlock = block;
            this.reference = reference;
            this.start = start;
            this.end = end;
            this.pluginBlock = activeBlock;
        }

        @Override
        public int matchFound(AhoCorasick<AhoCorasickElement> ahoCorasick, AhoCorasickElement word, int index) {
            reference.position = index;
            // A line match ends the open block at the line start and opens a new one there, so
            // every line begins with its own block and its own LaTeXLine entry.
            if (word.isLine()) {
                // A held-back block that starts at or before this match is appended first, keeping
                // the appended entries in position order.
                if (newMathBlock != null && newMathBlock.position <= reference.position) {
                    addBlock(newMathBlock, newPluginBlock);

                    newMathBlock = null;

                }
                if (mathBlock != null) {
                    mathBlock.setBlock(pluginBlock, index);
                }
                mathBlock = new LaTeXObject.LaTeXBlock(pluginBlock, index);
                blocks.insertValueAtEndOfFirstSegment(mathBlock);
                objects.insertValueAtEndOfFirstSegment(mathBlock.getObject());
                LaTeXObject.LaTeXLine line = new LaTeXObject.LaTeXLine(reference.position);
                lines.insertValueAtEndOfFirstSegment(line);
            } else {
                LaTeXObject object = word.getLaTeXObject(LaTeXSpannableStringBuilder.this, end, reference);
                if (newMathBlock != null && newMathBlock.position <= reference.position) {
                    addBlock(newMathBlock, newPluginBlock);
                    newMathBlock = null;
                }
                // addObject compares the held-back block's start against reference.position as it
                // stands after the object was parsed.
                addObject(object, reference.position);
            }
            return reference.position;
        }

        @Override
        public void matchingFinished() {
            // A block still held back when the scan ends is appended here; otherwise it would
            // never reach the arrays.
            if (newMathBlock != null) {
                addBlock(newMathBlock, newPluginBlock);
                newMathBlock = null;
            }
        }

        /**
         * Files a parsed object under its typed array and puts its getObject() into the shared
         * objects array. A null result, from a match that yields no object, adds nothing.
         */
        private void addObject(LaTeXObject object, int position) {
            if (object != null) {
                if (object.isControl()) {
                    LaTeXObject.LaTeXControlCommand control = (LaTeXObject.LaTeXControlCommand) object;
                    controls.insertValueAtEndOfFirstSegment(control);
                    objects.insertValueAtEndOfFirstSegment(control.getObject());
                } else if (object instanceof LaTeXObject.LaTeXBlockBorder) {
                    LaTeXObject.LaTeXBlockBorder border = (LaTeXObject.LaTeXBlockBorder) object;
                    blockBorders.insertValueAtEndOfFirstSegment(border);
                    objects.insertValueAtEndOfFirstSegment(border.getObject());
                    // reference.border carries the latest border to later getLaTeXObject calls.
                    reference.border = border;
                    // A border ends the open block at the border's start. The block after it
                    // begins behind the border text, at position + length.
                    if (mathBlock != null) {
                        mathBlock.setBlock(pluginBlock, border.position);
                    }

                    newPluginBlock = border.getActiveBlock();

                    LaTeXObject.LaTeXBlock newMathBlock = new LaTeXObject.LaTeXBlock(newPluginBlock, border.position + border.length);
                    // Example: a border at 40 of length 6 gives a block at 46. If parsing left the
                    // position at 50, the block is appended now. At 46 or earlier, it waits in
                    // this.newMathBlock until a match at or past 46, or until the scan ends.
                    if (newMathBlock.position < position) {
                        addBlock(newMathBlock, newPluginBlock);
                    } else {
                        this.newMathBlock = newMathBlock;
                    }
                } else if (object instanceof LaTeXObject.LaTeXObjectInclude) {
                    LaTeXObject.LaTeXObjectInclude include = (LaTeXObject.LaTeXObjectInclude) object;
                    includes.insertValueAtEndOfFirstSegment(include);
                    objects.insertValueAtEndOfFirstSegment(include.getObject());
                } else {
                    objects.insertValueAtEndOfFirstSegment(object);
                }
            }
        }

        /**
         * notChange compares the given plugin block with the one active so far. Every call here
         * passes the newPluginBlock field, which then becomes the active one. If the plugin block
         * stays the same, the new block gets length 0 and the open block continues across the
         * border; otherwise the new block becomes the open one.
         */
        private void addBlock(LaTeXObject.LaTeXBlock block, PluginBlock newPluginBlock) {
            boolean notChange = newPluginBlock == pluginBlock;
            pluginBlock = this.newPluginBlock;
            blocks.insertValueAtEndOfFirstSegment(block);
            objects.insertValueAtEndOfFirstSegment(block.getObject());


            if (!notChange) {
                mathBlock = block;
            } else {
                block.length = 0;
            }
        }
    }

    /**
     * Begin/end plugin blocks by name. This stays null unless the constructor is given one, and
     * the first one found registers the shared begin and end words exactly once.
     */
    HashMap<String, PluginBlock> beginEndBlocks;
    /**
     * Declarations found in the text, keyed by their content. Lists keep duplicates and can be
     * left empty by removal, so addPackages and addNewCommands treat an empty list as missing.
     */
    HashMap<String, List<LaTeXObject.LaTeXObjectPackage>> packages = new HashMap<>();
    HashMap<String, List<LaTeXObject.LaTeXObjectNewCommand>> newCommands = new HashMap<>();
    List<LaTeXObject.LaTeXObjectDocumentClass> documentClasses = new ArrayList<>();

    /**
     * Every parsed object in position order; the typed arrays below hold subsets of them. Each
     * anonymous subclass supplies newArray because Java cannot create an array of a type
     * parameter.
     */
    SortedSplitArray<LaTeXObject> objects = new SortedSplitArray<LaTeXObject>(1024) {
        @Override
        public LaTeXObject[] newArray(int size) {
            return new LaTeXObject[size];
        }
    };
    SortedSplitArray<LaTeXObject.LaTeXControlCommand> controls = new SortedSplitArray<LaTeXObject.LaTeXControlCommand>(1024) {
        @Override
        public LaTeXObject.LaTeXControlCommand[] newArray(int size) {
            return new LaTeXObject.LaTeXControlCommand[size];
        }
    };
    SortedSplitArray<LaTeXObject.LaTeXBlockBorder> blockBorders = new SortedSplitArray<LaTeXObject.LaTeXBlockBorder>(1024) {
        @Override
        public LaTeXObject.LaTeXBlockBorder[] newArray(int size) {
            return new LaTeXObject.LaTeXBlockBorder[size];
        }
    };
    SortedSplitArray<LaTeXObject.LaTeXBlock> blocks = new SortedSplitArray<LaTeXObject.LaTeXBlock>(1024) {
        @Override
        public LaTeXObject.LaTeXBlock[] newArray(int size) {
            return new LaTeXObject.LaTeXBlock[size];
        }
    };
    /**
     * One LaTeXLine per line start. getSpans and replace use these to widen a range to whole
     * lines.
     */
    SortedSplitArray<LaTeXObject.LaTeXLine> lines = new SortedSplitArray<LaTeXObject.LaTeXLine>(1024) {
        @Override
        public LaTeXObject.LaTeXLine[] newArray(int size) {
            return new LaTeXObject.LaTeXLine[size];
        }
    };
    /**
     * Include objects, looked up by getSpans for long-click requests.
     */
    SortedSplitArray<LaTeXObject.LaTeXObjectInclude> includes = new SortedSplitArray<LaTeXObject.LaTeXObjectInclude>(1024) {
        @Override
        public LaTeXObject.LaTeXObjectInclude[] newArray(int size) {
            return new LaTeXObject.LaTeXObjectInclude[size];
        }
    };

    private AhoCorasick<AhoCorasickElement> ahoCorasick = new AhoCorasick<>();
    /**
     * False until init has scanned the text, and false again while replace rebuilds the arrays.
     * Span queries in that state return nothing, including re-entrant ones from the thread that
     * holds the lock.
     */
    private boolean activated = false;
    /**
     * Receives text, section and open requests; when it is null, they are dropped.
     */
    private OnTextChangedListener onTextChangedListener = null;

    public LaTeXSpannableStringBuilder(CharSequence text) {
        super(text);
        init(text);
    }

    /**
     * Shared empty result, cast to whatever element type was requested.
     */
    static final LaTeXObject[] EMPTY_SPAN_ARRAY = new LaTeXObject[0];
    static final Recycler RECYCLER = new Recycler();
    /**
     * The array last handed out by getSpans, taken from RECYCLER and refilled on later calls.
     */
    private LaTeXObject[] cached_line_spans;

    /**
     * Registers the words for the given plugin blocks before init builds the automaton, because
     * construct() runs after the last addWord. All begin/end blocks share one pair of begin and
     * end words and are told apart by name. Other blocks get either separate start and end words
     * or a single word used for both.
     */
    public LaTeXSpannableStringBuilder(CharSequence text, List<PluginBlock> blocks) {
        super(text);
        for (PluginBlock block : blocks) {
            if (block.isBeginEndBlock()) {
                if (beginEndBlocks == null) {
                    beginEndBlocks = new HashMap<>();
                    ahoCorasick.addWord(new AhoCorasickElement.AhoCorasickElementBegin());
                    ahoCorasick.addWord(new AhoCorasickElement.AhoCorasickElementEnd());
                }
                beginEndBlocks.put(block.getName(), block);
            } else if (block.isStartEndDifferent()) {
                ahoCorasick.addWord(new AhoCorasickElement.AhoCorasickElementBlockStart(block, block.getStartElement()));
                ahoCorasick.addWord(new AhoCorasickElement.AhoCorasickElementBlockEnd(block, block.getEndElement()));
            } else {
                ahoCorasick.addWord(new AhoCorasickElement.AhoCorasickElementBlockStartEnd(block, block.getStartEndElement()));
            }
        }
        init(text);
    }

    /**
     * Adds the core LaTeX words, builds the automaton and scans the whole text once. The second
     * argument of each control command ranks sections from \part (-1) down to \subparagraph (5).
     */
    public void init(CharSequence text) {
        ahoCorasick.addWord(new AhoCorasickElement.AhoCorasickElementLaTeXCommand());
        ahoCorasick.addWord(new AhoCorasickElement.AhoCorasickElementCommandString("\\\\"));
        ahoCorasick.addWord(new AhoCorasickElement.AhoCorasickElementCommandString("\\%"));
        ahoCorasick.addWord(new AhoCorasickElement.AhoCorasickElementString("{"));
        ahoCorasick.addWord(new AhoCorasickElement.AhoCorasickElementString("}"));
        ahoCorasick.addWord(new AhoCorasickElement.AhoCorasickElementString("&"));
        ahoCorasick.addWord(new AhoCorasickElement.AhoCorasickElementString("_"));
        ahoCorasick.addWord(new AhoCorasickElement.AhoCorasickElementString("^"));
        ahoCorasick.addWord(new AhoCorasickElement.AhoCorasickElementString("#"));
        ahoCorasick.addWord(new AhoCorasickElement.AhoCorasickElementString("~"));
        ahoCorasick.addWord(new AhoCorasickElement.AhoCorasickElementNewLine());
        ahoCorasick.addWord(new AhoCorasickElement.AhoCorasickElementLaTeXComment());
        ahoCorasick.addWord(new AhoCorasickElement.AhoCorasickElementPackage());
        ahoCorasick.addWord(new AhoCorasickElement.AhoCorasickElementNewCommand());
        ahoCorasick.addWord(new AhoCorasickElement.AhoCorasickElementNewCommandAsterisk());
        ahoCorasick.addWord(new AhoCorasickElement.AhoCorasickElementDocumentClass());
        ahoCorasick.addWord(new AhoCorasickElement.AhoCorasickElementInclude());
        ahoCorasick.addWord(new AhoCorasickElement.AhoCorasickElementInput());
        ahoCorasick.addWord(new AhoCorasickElement.AhoCorasickElementControlCommand("\\part", -1));
        ahoCorasick.addWord(new AhoCorasickElement.AhoCorasickElementControlCommand("\\chapter", 0));
        ahoCorasick.addWord(new AhoCorasickElement.AhoCorasickElementControlCommand("\\section", 1));
        ahoCorasick.addWord(new AhoCorasickElement.AhoCorasickElementControlCommand("\\subsection", 2));
        ahoCorasick.addWord(new AhoCorasickElement.AhoCorasickElementControlCommand("\\subsubsection", 3));
        ahoCorasick.addWord(new AhoCorasickElement.AhoCorasickElementControlCommand("\\paragraph", 4));
        ahoCorasick.addWord(new AhoCorasickElement.AhoCorasickElementControlCommand("\\subparagraph", 5));
        ahoCorasick.construct();


        // The first scan starts at 0 with no borders known, so getHighlightBlocks seeds the first
        // line and block itself.
        synchronized (objects) {
            getHighlightBlocks(0, text.length(), 0, 0);
            activated = true;
        }
    }

    /**
     * The holder shares the live arrays rather than copies, so later edits show up in it. includes
     * is not part of it.
     */
    public LaTeXObjectsHolder getObjects() {
        LaTeXObjectsHolder holder = new LaTeXObjectsHolder();
        holder.blockBorders = blockBorders;
        holder.blocks = blocks;
        holder.controls = controls;
        holder.lines = lines;
        holder.objects = objects;
        return holder;
    }

    public void setObjects(LaTeXObjectsHolder holder) {

    }

    public interface LongClickableSpan {
        public void onLongClick(View view);

        public int[] onTouchDown(View view);

        public int[] onTouchUp(View view);
    }

    public static class LaTeXObjectsHolder {
        SortedSplitArray<LaTeXObject> objects;
        SortedSplitArray<LaTeXObject.LaTeXControlCommand> controls;
        SortedSplitArray<LaTeXObject.LaTeXBlockBorder> blockBorders;
        SortedSplitArray<LaTeXObject.LaTeXBlock> blocks;
        SortedSplitArray<LaTeXObject.LaTeXLine> lines;
    }

    /**
     * All declarations of the same package are kept under one key, duplicates included.
     */
    public void addPackage(LaTeXObject.LaTeXObjectPackage p) {
        List<LaTeXObject.LaTeXObjectPackage> list = packages.get(p.content);
        if (list == null) {
            list = new ArrayList<>();
            list.add(p);
            packages.put(p.content, list);
        } else {
            list.add(p);
        }
    }

    /**
     * Removes one matching entry; the list stays in the map even when it becomes empty.
     */
    public void removePackage(LaTeXObject.LaTeXObjectPackage p) {
        List<LaTeXObject.LaTeXObjectPackage> list = packages.get(p.content);
        if (list != null) {
            list.remove(p);
        }
    }

    public void addNewCommand(LaTeXObject.LaTeXObjectNewCommand p) {
        List<LaTeXObject.LaTeXObjectNewCommand> list = newCommands.get(p.content);
        if (list == null) {
            list = new ArrayList<>();
            list.add(p);
            newCommands.put(p.content, list);
        } else {
            list.add(p);
        }
    }

    public void removeNewCommand(LaTeXObject.LaTeXObjectNewCommand p) {
        List<LaTeXObject.LaTeXObjectNewCommand> list = newCommands.get(p.content);
        if (list != null) {
            list.remove(p);
        }
    }

    public void addDocumentClass(LaTeXObject.LaTeXObjectDocumentClass p) {
        documentClasses.add(p);
    }

    public void removeDocumentClass(LaTeXObject.LaTeXObjectDocumentClass p) {
        documentClasses.remove(p);
    }

    public void setOnTextChangedListener(OnTextChangedListener listener) {
        this.onTextChangedListener = listener;
    }

    /**
     * Forwards to the listener, and does nothing when none is set.
     */
    public void openFile(String path) {
        if (onTextChangedListener != null)
            onTextChangedListener.openFile(path);
    }

    /**
     * Hands the listener the text between start and end together with the bounds themselves.
     */
    public void openData(EditorPlugin plugin, int start, int end) {
        if (onTextChangedListener != null) {
            onTextChangedListener.openData(plugin, subSequence(start, end).toString(), start, end);
        }
    }

    /**
     * Scans start to end, then walks the untouched blocks behind that range, giving them the
     * active plugin block and new lengths until the border chain matches what was stored.
     * blockBorderIndex is where the range's borders begin in blockBorders, so the entry before it,
     * if any, is the border in force at start.
     */
    private void getHighlightBlocks(int start, int end, int blockBorderIndex, int lineIndex) {
        ReferenceData reference = new ReferenceData();
        reference.position = start;
        LaTeXObject.LaTeXBlockBorder previousBorder = blockBorders.getValueAt(blockBorderIndex - 1);
        PluginBlock activeBlock = null;
        if (previousBorder != null) {
            reference.border = previousBorder;
            activeBlock = previousBorder.getActiveBlock();
        }

        LaTeXObject.LaTeXBlock mathBlock = null;
        // No newline match comes before the first line, so its LaTeXLine and its opening block at
        // 0 are added here.
        if (start == 0) {
            LaTeXObject.LaTeXLine line = new LaTeXObject.LaTeXLine(0);
            lines.insertValueAtEndOfFirstSegment(line);
            lineIndex++;
            mathBlock = new LaTeXObject.LaTeXBlock(activeBlock, 0);
            blocks.insertValueAtEndOfFirstSegment(mathBlock);
            objects.insertValueAtEndOfFirstSegment(mathBlock.getObject());
        }

        CallbackAhoCorasick callback = new CallbackAhoCorasick(reference, start, end, mathBlock, activeBlock);
        ahoCorasick.findLongestNotOverlaping(this, reference.position, end, callback);

        activeBlock = callback.pluginBlock;
        // After the scan the new entries end at firstSegmentEnd. That index is therefore the first
        // block and the first border behind the scanned range that were not rebuilt.
        int nextMathBlockIndex = blocks.firstSegmentEnd;
        blockBorderIndex = blockBorders.firstSegmentEnd;
        previousBorder = blockBorders.getValueAt(blockBorderIndex - 1);

        mathBlock = callback.mathBlock;
        int prevLength = 0;

        LaTeXObject.LaTeXBlockBorder currentBlockBorder = blockBorders.getValueAt(blockBorderIndex);
        blockBorderIndex++;
        LaTeXObject.LaTeXBlock prevMathBlock = null;
        int blockBorderPosition;
        // With no border left, the limit is length() + 1, so even a block starting at length() is
        // walked and closed.
        if (currentBlockBorder == null) {
            blockBorderPosition = length() + 1;
        } else {
            blockBorderPosition = currentBlockBorder.withDelta();
        }
        while (mathBlock != null) {
            // Each following block before the next border ends the open one at its own start and
            // passes on the active plugin block. Without another block, the open one runs to the
            // end of the text.
            while (blockBorderPosition > mathBlock.withDelta()) {
                LaTeXObject.LaTeXBlock newMathBlock = blocks.getValueAt(nextMathBlockIndex);
                if (newMathBlock == null) {
                    mathBlock.setBlock(activeBlock, length());
                    mathBlock = null;
                    break;
                } else {
                    // prevLength keeps the block's length from before this change, so it can be
                    // put back if the walk stops at the next border.
                    prevLength = mathBlock.length;
                    mathBlock.setBlock(activeBlock, newMathBlock.withDelta());
                    prevMathBlock = mathBlock;
                    mathBlock = newMathBlock;
                    nextMathBlockIndex++;
                }
            }

            if (currentBlockBorder != null) {
                // The border already records previousBorder as its predecessor. The last block's
                // earlier length is restored and the walk stops there.
                if (currentBlockBorder.isPrevious(previousBorder)) {
                    prevMathBlock.length = prevLength;
                    mathBlock = null;
                    break;
                } else {
                    // Otherwise the block before the border ends at it, the border is relinked to
                    // its new predecessor, and the active plugin block becomes the border's.
                    if (prevMathBlock != null)
                        prevMathBlock.setBlock(activeBlock, currentBlockBorder.withDelta());
                    currentBlockBorder.setPrevious(previousBorder);
                    // If the border leaves the plugin block unchanged, the block after it gets
                    // length 0 and the block before it stays open across the border.
                    if (activeBlock == currentBlockBorder.getActiveBlock() && prevMathBlock != null) {
                        mathBlock.length = 0;
                        mathBlock = prevMathBlock;
                    } else
                        activeBlock = currentBlockBorder.getActiveBlock();
                    previousBorder = currentBlockBorder;
                    currentBlockBorder = blockBorders.getValueAt(blockBorderIndex);
                    blockBorderIndex++;
                    if (currentBlockBorder == null) {
                        blockBorderPosition = length() + 1;
                    } else {
                        blockBorderPosition = currentBlockBorder.withDelta();
                    }
                }
            }
        }
        if (mathBlock != null) {
            mathBlock.setBlock(activeBlock, currentBlockBorder != null ? // when the position of blockBorder==length() we are supposed to set position length(), not length()+1
                    currentBlockBorder.withDelta() : length());
        }
    }

    @Override
    public int getSpanEnd(Object obj) {
        if (obj instanceof LaTeXObject) {
            synchronized (objects) {
                if (!activated) return 0;
                return ((LaTeXObject) obj).end;
            }
        } else {
            return super.getSpanEnd(obj);
        }
    }


    @Override
    public <T> T[] getSpans(int start, int end, Class<T> type) {
        if (type == CharacterStyle.class) {
            synchronized (objects) {
                if (!activated) return (T[]) EMPTY_SPAN_ARRAY;
                // The request is widened to whole lines: from the start of the line found for
                // start - 1 up to the line found for end.
                int iFlS = lines.findLast(start - 1);
                LaTeXObject.LaTeXLine firstLine = lines.getValueAt(iFlS);
                int iFoS = objects.findFirst(firstLine.withDelta());
                if (iFoS == objects.size()) return (T[]) EMPTY_SPAN_ARRAY;
                int iFlE = lines.findFirst(end);
                LaTeXObject.LaTeXLine lastLine = lines.getValueAt(iFlE);
                // A null last line means the range runs to the end of the text, so the last object
                // bounds it.
                int iFoE = lastLine == null ? objects.size() - 1 : objects.findLast(lastLine.withDelta());
                int length = iFoE - iFoS + 1;
                cached_line_spans = RECYCLER.getArrayForSize(length);
                int count = 0;
                for (int i = 0; i < length; i++) {
                    LaTeXObject object = objects.getValueAt(iFoS + i);
                    // Only objects whose setSpan(this) returns true are returned.
                    if (object.setSpan(this)) {
                        cached_line_spans[count] = object;
                        count++;
                    }
                }
                // The recycled array can be longer than count and still hold objects from an
                // earlier call. Those slots are overwritten with DUMMY_TEX_BLOCK, stopping at the
                // first slot that already holds it.
                for (int i = count; i < cached_line_spans.length; i++) {
                    if (cached_line_spans[i] == LaTeXObject.DUMMY_TEX_BLOCK) break;
                    cached_line_spans[i] = LaTeXObject.DUMMY_TEX_BLOCK;
                }
                return (T[]) cached_line_spans;
            }
        } else {
            if (type == LongClickableSpan.class) {
                LaTeXObject object = null;
                // An include qualifies only if it starts before start and ends after end.
                int iI = includes.findLast(start - 1);
                LaTeXObject.LaTeXObjectInclude include = includes.getValueAt(iI);
                if (include != null) {
                    int pos = include.withDelta();
                    if (pos < start && include.length + pos > end)
                        object = include;
                }

                if (object == null) {
                    // Failing that, the block found for start qualifies if it is clickable and
                    // reaches past end.
                    int iB = blocks.findLast(start - 1);
                    LaTeXObject.LaTeXBlock block = blocks.getValueAt(iB);
                    if (block != null && block.isClickable() && block.withDelta() + block.length > end)
                        object = block;
                }

                if (object != null) {
                    cached_line_spans = RECYCLER.getArrayForSize(1);
                    if (object.setSpan(this)) {
                        cached_line_spans[0] = object;
                        return (T[]) cached_line_spans;
                    } else {
                        // When setSpan fails, the slot is reset to the dummy and an empty result
                        // is returned.
                        cached_line_spans[0] = LaTeXObject.DUMMY_TEX_BLOCK;
                        return (T[]) EMPTY_SPAN_ARRAY;
                    }
                }
            }
            return super.getSpans(start, end, type);
        }
    }

    @Override
    public int getSpanStart(Object obj) {
        if (obj instanceof LaTeXObject) {
            synchronized (objects) {
                if (!activated) return 0;
                return ((LaTeXObject) obj).withDelta();
            }
        } else {
            return super.getSpanStart(obj);
        }
    }


    @Override
    public LaTeXSpannableStringBuilder replace(int start, int end,
                                               CharSequence tb, int tbstart, int tbend) {
        synchronized (objects) {
            activated = false;
            // Inserted length minus removed length; replacing 3 characters with 5 gives +2.
            int deltaLength = (tbend - tbstart) - (end - start);
            int length = length();
            int iFlS = lines.findLast(start - 1);
            LaTeXObject.LaTeXLine firstLine = iFlS == lines.size() ? null : lines.getValueAt(iFlS);
            // For empty text, every entry is in the range.
            int iFlE = length == 0 ? lines.size() : lines.findFirst(end);
            // An insert at 0 into non-empty text finds the line at 0 as its end line, which would
            // leave the range empty. Moving one line further makes the first line part of the
            // reparse.
            if (start == 0 && end == 0 && length != 0) {
                iFlE++;
            }
            LaTeXObject.LaTeXLine lastLine = iFlE < lines.size() ? lines.getValueAt(iFlE) : null;
            int firstLinePosition = firstLine == null ? 0 : firstLine.withDelta();
            int iFoS = objects.findFirst(firstLinePosition);
            int iFbS = blockBorders.findFirst(firstLinePosition);
            int iFmS = blocks.findFirst(firstLinePosition);
            int iFcS = controls.findFirst(firstLinePosition);
            int iFiS = includes.findFirst(firstLinePosition);
            // Without a later line, the range runs to the current end of the text.
            int lastLinePosition = lastLine == null ? length : lastLine.withDelta();
            int iFoE = length == 0 ? objects.size() : objects.findFirst(lastLinePosition);
            int iFbE = length == 0 ? blockBorders.size() : blockBorders.findFirst(lastLinePosition);
            int iFmE = length == 0 ? blocks.size() : blocks.findFirst(lastLinePosition);
            int iFcE = length == 0 ? controls.size() : controls.findFirst(lastLinePosition);
            int iFiE = length == 0 ? includes.size() : includes.findFirst(lastLinePosition);
            if (start == 0 && end == 0 && length != 0 && iFmS == iFmE) {
                iFlE++;
            }

            cached_line_spans = null;

            // The index ranges above were taken against the old positions. The text itself must
            // change before the rescan, because the rescan reads the new text.
            super.replace(start, end, tb, tbstart, tbend);

            //remove objects
            for (int i = iFoS; i < iFoE; i++) objects.getValueAt(i).destroy();
            // Later entries keep their stored positions and are moved all at once by adding
            // deltaLength to secondSegmentDelta.
            objects.removeRange(iFoS, iFoE);
            objects.secondSegmentDelta += deltaLength;
            //remove lines
            lines.removeRange(iFlS, iFlE);
            lines.secondSegmentDelta += deltaLength;
            //remove blockBorders
            blockBorders.removeRange(iFbS, iFbE);
            blockBorders.secondSegmentDelta += deltaLength;
            //remove blocks
            blocks.removeRange(iFmS, iFmE);
            blocks.secondSegmentDelta += deltaLength;
            //remove controls
            controls.removeRange(iFcS, iFcE);
            controls.secondSegmentDelta += deltaLength;
            //remove includes
            includes.removeRange(iFiS, iFiE);
            includes.secondSegmentDelta += deltaLength;

            // Sections count as changed if any control lay in the removed range or if the rescan
            // changes how many there are.
            boolean changeUpdateSections = iFcS != iFcE;
            int sectionCount = controls.size();

            // The range ends at lastLinePosition + deltaLength, where the old next line now
            // starts. For example, a next line at 20 and an insert of two characters give 22.
            getHighlightBlocks(firstLinePosition, lastLinePosition + deltaLength, iFbS, iFlS);

            changeUpdateSections |= sectionCount != controls.size();

            activated = true;
            if (onTextChangedListener != null) {
                onTextChangedListener.onTextChanged();
                if (changeUpdateSections) onTextChangedListener.onControlChanged();
            }
        }

        return this;
    }

    @Override
    public int getSectionCount() {
        synchronized (objects) {
            return controls.size();
        }
    }

    @Override
    public Section getSectionAt(int index) {
        synchronized (objects) {
            return controls.getValueAt(index);
        }
    }

    @Override
    public void gotoPosition(int position) {

    }

    /**
     * Finds where new declarations go: the furthest end of any package entry, else of any document
     * class, else 0. For example, a document class ending at 23 and packages ending at 40 and 55
     * give 55.
     */
    private int getPositionBehindPackages() {
        int insert = 0;
        for (List<LaTeXObject.LaTeXObjectPackage> l : packages.values()) {
            for (LaTeXObject.LaTeXObjectPackage p : l) {
                int newInsert = p.getEnd();
                if (newInsert > insert) insert = newInsert;
            }
        }
        if (insert == 0) {
            for (LaTeXObject.LaTeXObjectDocumentClass documentClass : documentClasses) {
                int newInsert = documentClass.getEnd();
                if (newInsert > insert) insert = newInsert;
            }
        }
        return insert;
    }

    /**
     * commands holds pairs of name and full definition, so its length must be even. Only names
     * with no recorded entry have their definition added, each on its own line behind the
     * packages. All of them go in through one replace, which reparses the inserted lines.
     */
    public void addNewCommands(String[] commands) {
        StringBuilder builder = null;
        for (int i = 0; i < commands.length; i += 2) {
            String commandName = commands[i];
            List<LaTeXObject.LaTeXObjectNewCommand> list = newCommands.get(commandName);
            if (list == null || list.isEmpty()) {
                if (builder == null) {
                    // The leading newline starts the inserted text on a line of its own after the
                    // declaration it follows.
                    builder = new StringBuilder("\n");
                }
                builder.append(commands[i + 1]+"\n");
            }
        }
        if (builder != null) {
            int insert = getPositionBehindPackages();
            replace(insert, insert, builder);
        }
    }

    public void addPackages(String[] packages) {
        StringBuilder builder = null;
        for (String pack : packages) {
            List<LaTeXObject.LaTeXObjectPackage> list = this.packages.get(pack);
            if (list == null || list.isEmpty()) {
                if (builder == null)
                    builder = new StringBuilder("\n");
                builder.append("\\usepackage{");
                builder.append(pack);
                builder.append("}\n");
            }
        }
        if (builder != null) {
            int insert = getPositionBehindPackages();
            replace(insert, insert, builder);
        }

    }
}
