/*
 * Declares the editor view returned by FragmentPluginListener.getScrollCodeText: its text and
 * selection, its sections and jumps to them, added packages and new commands, and one listener for
 * text changes.
 */
package cz.brivimex.latexeditor.library.interfaces;

import android.text.Editable;
import android.view.View;

/**
 * A source code editor view.
 */
public interface ICodeText {
	public int getSelectionStart();

	public int getSelectionEnd();

	public void lockChanges();

	public void unlockChanges();

	public Object getObjects();

	public void setObjects(Object objects);

	public void addPackages(String[] packages);

	public void addNewCommands(String[] newCommands);

	public Editable getText();

	public void setContent(CharSequence content);

	public void setOnTextChangedListener(OnTextChangedListener onTextChangedListener);

	public int getSectionCount();

	public SectionsAdapter.Section getSectionAt(int position);

	public void gotoPosition(int position);

	public View getView();
}
