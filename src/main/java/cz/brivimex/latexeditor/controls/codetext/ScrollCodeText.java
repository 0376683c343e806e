/*
 * Wraps a CodeText in a ScrollView and forwards every ICodeText call to it except getView, which
 * returns the scroll view so callers add the scrolling container to their layouts. The inner
 * editor is created once in init and is the view's only child. Text, selection, locking, objects,
 * sections and listeners all live in that editor.
 */
package cz.brivimex.latexeditor.controls.codetext;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.text.Editable;
import android.view.View;
import android.widget.ScrollView;

import cz.brivimex.latexeditor.library.interfaces.ICodeText;
import cz.brivimex.latexeditor.library.interfaces.OnTextChangedListener;
import cz.brivimex.latexeditor.library.interfaces.PluginBlock;
import cz.brivimex.latexeditor.library.interfaces.SectionsAdapter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

@SuppressLint("ViewConstructor") 
public class ScrollCodeText extends ScrollView implements ICodeText {

  private CodeText codeText;

  public ScrollCodeText(Context context, CharSequence text) {
    super(context);
    init(text, null);
  }

  public ScrollCodeText(Context context, CharSequence text, List<PluginBlock> pluginBlocks) {
    super(context);
    init(text, pluginBlocks);
  }

  @SuppressLint("NewApi") 
  private void init(CharSequence text, List<PluginBlock> pluginBlocks) {
    // Stretches the editor to at least the visible height when its text is shorter.
    this.setFillViewport(true);
    // Same software layer setup as in CodeText, here for the scrolling container. Before Honeycomb
    // a missing method is ignored.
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
    // A null plugin list makes CodeText build its plain builder.
    codeText = new CodeText(getContext(), text, pluginBlocks);
    this.addView(codeText);
  }

  @Override
  public int getSelectionStart() {
    return codeText.getSelectionStart();
  }

  @Override
  public int getSelectionEnd() {
    return codeText.getSelectionEnd();
  }

  @Override
  public void lockChanges() {
    codeText.lockChanges();
  }

  @Override
  public void unlockChanges() {
    codeText.unlockChanges();
  }

  @Override
  public Object getObjects() {
    return codeText.getObjects();
  }

  @Override
  public void setObjects(Object objects) {
    codeText.setObjects(objects);
  }

  @Override
  public void addPackages(String[] packages) {
    codeText.addPackages(packages);
  }
  
  @Override
  public void addNewCommands(String[] newCommands) {
    codeText.addNewCommands(newCommands);
  }

  @Override
  public Editable getText() {
    return codeText.getText();
  }

  @Override
  public void setContent(CharSequence content) {
    codeText.setContent(content);
  }

  @Override
  public void setOnTextChangedListener(OnTextChangedListener onTextChangedListener) {
    // The listener is installed on the inner editor, which posts the builder's change callbacks to
    // it.
    codeText.setOnTextChangedListener(onTextChangedListener);
  }

  @Override
  public int getSectionCount() {
    return codeText.getSectionCount();
  }

  @Override
  public SectionsAdapter.Section getSectionAt(int position) {
    return codeText.getSectionAt(position);
  }

  @Override
  public void gotoPosition(int position) {
    codeText.gotoPosition(position);
  }

  @Override
  public View getView() {
    return this;
  }
    
}
