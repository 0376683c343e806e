/*
 * Edits LaTeX source in an EditText whose Editable is always one LaTeXSpannableStringBuilder, so
 * the builder's objects, packages, commands and sections are reached by delegation. The builder's
 * change callbacks are posted to the view's queue and then passed to the outer
 * OnTextChangedListener, while file and data open requests pass straight through. Touches go
 * through LinkTouchMovementMethod: on a down event it finds the LongClickableSpan under the
 * finger, marks its range and schedules a long press, and on up or cancel it releases the span.
 * The touchedSpan field carries that span between the movement method, its long-press runnable and
 * onTouchEvent.
 */
package cz.brivimex.latexeditor.controls.codetext;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cz.brivimex.latexeditor.library.interfaces.EditorPlugin;
import cz.brivimex.latexeditor.library.interfaces.ICodeText;
import cz.brivimex.latexeditor.library.interfaces.OnTextChangedListener;
import cz.brivimex.latexeditor.library.interfaces.PluginBlock;
import cz.brivimex.latexeditor.library.interfaces.SectionsAdapter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.holoeverywhere.widget.EditText;

/**
 * Code editor.
 */
@SuppressLint("ViewConstructor") 
public class CodeText extends EditText implements ICodeText {

    /**
     * Span pressed on the last down event, or null. The movement method sets it, and it is cleared
     * when the touch ends.
     */
    private LaTeXSpannableStringBuilder.LongClickableSpan touchedSpan;
    private OnTextChangedListener onTextChangedListener = null;
    /**
     * While true, text-change notifications from the builder are dropped. Control changes and open
     * requests are not affected.
     */
    private boolean lockChanges = false;
    private LaTeXSpannableStringBuilder spannable;
    
    public CodeText(Context context, CharSequence content) {
        super(context);
        init(content, null);
    }

    public CodeText(Context context, CharSequence content, List<PluginBlock> pluginBlocks) {
        super(context);
        init(content, pluginBlocks);
    }

    @Override
    public Object getObjects() {
        return this.spannable.getObjects();
    }

    @Override
    public void setObjects(Object object) {
        this.spannable.setObjects((LaTeXSpannableStringBuilder.LaTeXObjectsHolder)object);
    }

    @Override
    public void addPackages(String[] packages) {
        this.spannable.addPackages(packages);
    }
    
    @Override
    public void addNewCommands(String[] commands) {
        this.spannable.addNewCommands(commands);
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void init(CharSequence content, List<PluginBlock> pluginBlocks) {
        setFocusableInTouchMode(true);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        setGravity(Gravity.TOP);

        // Turns on software layer rendering. Before Honeycomb the method is looked up by
        // reflection, and its absence is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null); 
        } else {
          /* Use reflection to be compatible with Gingerbread */
          try {
            Method setLayerTypeMethod = this.getClass().getMethod("setLayerType",
                int.class, Paint.class);
            setLayerTypeMethod.invoke(this, View.LAYER_TYPE_SOFTWARE, null);
          } catch (NoSuchMethodException nsme) {
            /* Can't do anything */
          } catch (IllegalArgumentException e) {
            e.printStackTrace();
          } catch (IllegalAccessException e) {
            e.printStackTrace();
          } catch (InvocationTargetException e) {
            e.printStackTrace();
          } 
        }
        // The framework neither saves nor restores this view's state, so content and objects are
        // carried through setContent, getObjects and setObjects instead.
        setSaveEnabled(false);
        
        if (pluginBlocks != null) {
            this.spannable = new LaTeXSpannableStringBuilder(content, pluginBlocks);
        } else {
            this.spannable = new LaTeXSpannableStringBuilder(content);
        }
        
        this.spannable.setOnTextChangedListener(new OnTextChangedListener() {

            @Override
            public void onTextChanged() {
                // The lock is read when the builder reports the change, not when the posted
                // runnable runs. A change reported while locked therefore stays silent even if
                // unlockChanges is called before the runnable executes.
                final boolean lockChanges = CodeText.this.lockChanges;
                CodeText.this.post(new Runnable() {

                    @Override
                    public void run() {
                        if (CodeText.this.onTextChangedListener != null && !lockChanges) {
                            CodeText.this.onTextChangedListener.onTextChanged();
                        }
                    }
                });
            }

            @Override
            public void onControlChanged() {
                CodeText.this.post(new Runnable() {

                    @Override
                    public void run() {
                        if (CodeText.this.onTextChangedListener != null) {
                            CodeText.this.onTextChangedListener.onControlChanged();
                        }
                    }
                });
            }

            // Called directly and without a null check, so a listener must be set before the
            // builder can ask to open a file or data.
            @Override
            public void openFile(String filename) {
                CodeText.this.onTextChangedListener.openFile(filename);
            }
            
            @Override
            public void openData(EditorPlugin plugin, String data, int start, int end) {
                CodeText.this.onTextChangedListener.openData(plugin, data, start, end);
            }
        });
        
        setLongClickable(true);


        // Whatever sequence is passed, the widget gets the same builder back. getText() therefore
        // always returns it, and its spans and listener stay attached.
        setEditableFactory(new Editable.Factory() {

            @Override
            public Editable newEditable(CharSequence seq) {
                return CodeText.this.spannable;
            }
        });
        
        setMovementMethod(new LinkTouchMovementMethod());
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super passes the event to the movement method first. If a span is still held after an up
        // or cancel, it is released and its marker span removed here.
        boolean result = super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ) {
            if (this.touchedSpan != null) {
                this.touchedSpan.onTouchUp(this);
                this.spannable.removeSpan(LaTeXObject.class);
                this.touchedSpan = null;
            }
        }
        return result;
    }
    
    @Override
    public void setContent(CharSequence content) {
        // Edits the builder in place instead of replacing it, since the editable factory would
        // hand back the same builder anyway.
        getText().clear();
        getText().append(content);
    }

    @Override
    public void lockChanges() {
        this.lockChanges = true;
    }

    @Override
    public void unlockChanges() {
        this.lockChanges = false;
    }

    @Override
    public void setOnTextChangedListener(OnTextChangedListener onTextChangedListener) {
        this.onTextChangedListener = onTextChangedListener;
    }
    /**
     * Touch listener to open LaTeX block.
     */
    class LinkTouchMovementMethod extends ArrowKeyMovementMethod {

        /**
         * Milliseconds a press must stay in place before the span's long-click fires.
         */
        private static final int MAX_CLICK_DURATION = 600;
        /**
         * True while a long press is scheduled and has not yet been cancelled by movement or
         * release.
         */
        boolean longClick = false;
        /**
         * Bound to the thread that builds this movement method, so longPressed runs on that
         * thread.
         */
        Handler longClickHandler = new Handler();
        float touchX, touchY;
        private float DELTA = 10;

        Runnable longPressed = new Runnable() {

            @Override
            public void run() {
                if (CodeText.this.touchedSpan != null) {
                    CodeText.this.touchedSpan.onLongClick(CodeText.this);
                }
            }
        };

        public LinkTouchMovementMethod() {
            super();
            // Converts 10 dp to pixels and squares it, so moves are compared by squared distance
            // without a square root. At density 2 the limit is 400: a move of (12, 16) keeps the
            // long press, but (15, 16), giving 481, cancels it.
            this.DELTA = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.DELTA,
                    CodeText.this.getContext().getResources().getDisplayMetrics());
            this.DELTA *= this.DELTA;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.touchX = event.getRawX();
                    this.touchY = event.getRawY();
                    this.longClickHandler.postDelayed(this.longPressed, MAX_CLICK_DURATION);
                    this.longClick = true;
                    // A span still held from an earlier touch is released first, so only one span
                    // is pressed at a time.
                    if (CodeText.this.touchedSpan != null) {
                        CodeText.this.touchedSpan.onTouchUp(widget);
                    }
                    CodeText.this.touchedSpan = getPressedSpan(widget, buffer, event);
                    if (CodeText.this.touchedSpan != null) {
                        int[] positions = CodeText.this.touchedSpan.onTouchDown(widget);
                        // The LaTeXObject class object itself is the marker span. Setting it again
                        // moves the single marker, and removeSpan with the same object clears it.
                        buffer.setSpan(LaTeXObject.class, positions[0], positions[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (this.longClick) {
                        this.longClick = false;
                        this.longClickHandler.removeCallbacks(this.longPressed);
                    }
                    if (CodeText.this.touchedSpan != null) {
                        CodeText.this.touchedSpan.onTouchUp(widget);
                        super.onTouchEvent(widget, buffer, event);
                        buffer.removeSpan(LaTeXObject.class);
                        CodeText.this.touchedSpan = null;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (this.longClick) {
                        // Raw screen coordinates are compared, so scrolling the text during the
                        // press does not count as movement.
                        float dX = event.getRawX() - this.touchX;
                        float dY = event.getRawY() - this.touchY;
                        float moveLength = dX * dX + dY * dY;
                        if (moveLength > this.DELTA) {
                            this.longClickHandler.removeCallbacks(this.longPressed);
                            this.longClick = false;
                        }
                    }
                    break;
            }

            return super.onTouchEvent(widget, buffer, event);
        }

        private LaTeXSpannableStringBuilder.LongClickableSpan getPressedSpan(TextView widget, Spannable spannable, MotionEvent event) {

            // Maps the touch to a character offset: subtract the padding and add the scroll to
            // reach layout coordinates, then find the line and the nearest offset on it.
            int x = (int) event.getX();
            int y = (int) event.getY();

            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // All LongClickableSpans covering that offset; the first is taken, and null means
            // there are none.
            LaTeXSpannableStringBuilder.LongClickableSpan[] link = spannable.getSpans(off, off,
                    LaTeXSpannableStringBuilder.LongClickableSpan.class);
            LaTeXSpannableStringBuilder.LongClickableSpan touchedSpan = null;
            if (link.length > 0) {
                touchedSpan = link[0];
            }

            return touchedSpan;
        }
    }

    @Override
    public int getSectionCount() {
        return this.spannable.getSectionCount();
    }

    @Override
    public SectionsAdapter.Section getSectionAt(int position) {
        return this.spannable.getSectionAt(position);
    }
    
    @Override
    public void gotoPosition(int position) {
        // Moves the cursor to the offset, which must lie within the current text.
        this.setSelection(position);
    }

    @Override
    public View getView() {
        return this;
    }
}
