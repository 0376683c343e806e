/*
 * Hosts the LaTeX code editor inside a fragment and connects it to the host through listeners.
 * When the view is created, it collects plugin blocks from every plugin the application reports,
 * gets an ICodeText from the content listener, restores objects saved from an earlier view, and
 * forwards text, section and open-file events. onDestroyView saves the text and the editor's
 * objects into fields, so a rebuilt view starts from them. setContent pushes text into the editor
 * only while the fragment is invalidated, and the changed flag tracks edits since the last load or
 * the last resetting read.
 */
package cz.brivimex.latexeditor.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import cz.brivimex.latexeditor.EditorApplication;
import cz.brivimex.latexeditor.R;
import cz.brivimex.latexeditor.library.interfaces.ContentSettable;
import cz.brivimex.latexeditor.library.interfaces.EditorPlugin;
import cz.brivimex.latexeditor.library.interfaces.ICodeText;
import cz.brivimex.latexeditor.library.interfaces.OnTextChangedListener;
import cz.brivimex.latexeditor.library.interfaces.PluginBlock;
import cz.brivimex.latexeditor.library.interfaces.SectionsAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;

/**
 * A fragment with LaTeX editor
 */
public class DocumentEditorFragment extends Fragment implements ContentSettable,
        SectionsAdapter {

    /**
     * The listener interface, called whenever sections change
     */
    public interface OnSectionsChangedListener {
        void onSectionsChanged();
    }

    /**
     * onTextChanged sets this to true. It goes back to false when setContent loads text into the
     * editor or when getContent(true) is called.
     */
    private Boolean changed = false; // set to true after changes, or false.
    private String content = "";
    private ICodeText codeText;
    /**
     * Starts true so that the first setContent with a live editor loads its text. It is cleared
     * after each load, and invalidate() sets it again.
     */
    private boolean invalidated = true;

    // callback listeners
    private ContentSettable.OnContentChangedListener onContentChangedListener;
    private OnSectionsChangedListener onSectionsChangedListener;

    // saves objects of codeText
    Object objects;

    /**
     * This is needed for onCreateOptionsMenu to be called, which adds the editor menu with its
     * insert item.
     */
    public DocumentEditorFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.editor, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==R.id.insert_item) {
            // The item counts as handled even when no listener is set.
            if (onContentChangedListener != null) onContentChangedListener.requestInsert();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // collect plugin blocks
        List<PluginBlock> pluginBlocks = new ArrayList<>();
        // setOnContentChangedListener must be called before the view is created, because the
        // listener supplies the code text right after this loop and is not checked for null there.
        Collection<EditorPlugin> plugins = ((EditorApplication)getActivity().getApplication()).getPlugins();
        for (EditorPlugin plugin : plugins) {
            List<PluginBlock> pluginBlocksL = plugin.getPluginBlocks();
            if (pluginBlocksL!=null) pluginBlocks.addAll(pluginBlocksL);
        }

        // get code text object
        codeText = onContentChangedListener.getFragmentPluginListener().getScrollCodeText(getActivity(), content, pluginBlocks);

        // null on first creation; after a view has been destroyed it holds that editor's objects
        // and hands them to the new one.
        if (objects!=null) {
            codeText.setObjects(objects);
        }

        codeText.setOnTextChangedListener(new OnTextChangedListener() {
            @Override
            public void onTextChanged() {
                changed = true;
                if (onContentChangedListener != null)
                    onContentChangedListener.onContentChanged();
            }

            @Override
            public void onControlChanged() {
                if (onSectionsChangedListener != null) onSectionsChangedListener.onSectionsChanged();
            }

            @Override
            public void openFile(String path) {
                if (onContentChangedListener!=null) onContentChangedListener.openFile(path);
            }

            @Override
            public void openData(EditorPlugin plugin, String data, int start, int end) {
                if (onContentChangedListener!=null) onContentChangedListener.openData(plugin, data, start, end);
            }

        });

        return codeText.getView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Keeps the text so the next onCreateView builds the editor with it. After codeText is
        // nulled, the section methods return 0 or null until a view exists again.
        content = codeText.getText().toString();
        objects = codeText.getObjects();

        codeText = null;

        super.onDestroyView();
    }

    @Override
    public String getContent(boolean reset) {
        // Needs a live editor. Passing true marks the current text as saved, so isChanged reports
        // false until the next edit.
        if (reset) changed = false;
        return codeText.getText().toString();
    }

    @Override
    public void invalidate() {
        invalidated = true;
    }

    @Override
    public boolean isChanged() {
        return changed;
    }

    @Override
    public boolean isInvalidated() {
        return invalidated;
    }

    @Override
    public void setContent(String content) {
        // The text is always stored, so text set while there is no view is used when the view is
        // created.
        this.content = content;
        // Two calls without invalidate() in between update only the field the second time; the
        // editor keeps the first text. changed is cleared after the load so that loaded text does
        // not count as an edit.
        if (codeText!=null && invalidated) {
            invalidated = false;
            codeText.lockChanges();
            codeText.setContent(content);
            codeText.unlockChanges();
            changed = false;
        }
    }

    @Override
    public void setOnContentChangedListener(ContentSettable.OnContentChangedListener listener) {
        this.onContentChangedListener = listener;
    }

    public void setOnSectionsChangedListener(OnSectionsChangedListener onSectionsChangedListener) {
        this.onSectionsChangedListener = onSectionsChangedListener;
    }


    @Override
    public int getSectionCount() {
        // Returns 0 sections while no editor view exists.
        return codeText==null ? 0 : codeText.getSectionCount();
    }

    @Override
    public Section getSectionAt(int position) {
        return codeText==null ? null : codeText.getSectionAt(position);
    }

    @Override
    public void gotoPosition(int position) {
        if (codeText!=null) codeText.gotoPosition(position);
    }

    /**
     * Replaces the characters from start up to end with data in the live editor's text, so it
     * needs an existing view.
     */
    @Override
    public void replaceData(String data, int start, int end) {
        codeText.getText().replace(start, end, data);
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
    public int getStartSelection() {
        // Selection bounds come directly from the editor and need a live view.
        return codeText.getSelectionStart();
    }

    @Override
    public int getEndSelection() {
        return codeText.getSelectionEnd();
    }

}
