/*
 * Shows a dialog with a two-column grid that has one entry for each plugin returned by the
 * application for getPlugins(null, null). Each entry shows the plugin's name and icon. Tapping an
 * entry dismisses the dialog and, if the hosting activity implements OpenDocument, asks it to open
 * that plugin with no file. The grid and its wrapper are built in code in onCreateDialog, and
 * their layout params are adjusted later in onViewCreated.
 */
package cz.brivimex.latexeditor.fragments.dialog;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import cz.brivimex.latexeditor.EditorApplication;
import cz.brivimex.latexeditor.R;
import cz.brivimex.latexeditor.adapters.RowListAdapter;
import cz.brivimex.latexeditor.fragments.menu.HomeFragment;
import cz.brivimex.latexeditor.library.interfaces.EditorPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.widget.FrameLayout;
import org.holoeverywhere.widget.GridView;

public class DialogNewFragment extends DialogFragment {

    /**
     * Stays null when the activity does not implement OpenDocument, and taps then only dismiss the
     * dialog.
     */
    OpenDocument callback;
    GridView gridView;
    FrameLayout layout;
    ListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<HomeFragment.Item> items = new ArrayList<>();
        // Each plugin becomes an item that carries the plugin itself, so a click can recover it
        // from the adapter.
        Collection<EditorPlugin> plugins = ((EditorApplication) getActivity().getApplication()).getPlugins(null, null);
        for (EditorPlugin eplugin : plugins) {
            items.add(new HomeFragment.Item(eplugin.getName(), eplugin.getIcon(), eplugin));
        }

        adapter = new RowListAdapter(getActivity(), items);

        Dialog dialog = new Dialog(getActivity());
        dialog.setTitle(getActivity().getString(R.string.dialog_new_title));
        // The grid is built here, before onViewCreated, which relies on gridView and layout
        // already existing.
        gridView = getGridView();
        gridView.setAdapter(adapter);

        layout = new FrameLayout(getActivity());
        layout.addView(gridView);

        dialog.setContentView(layout);
        return dialog;
    }


    @Override
    public void onAttach(Activity activity) {
        if (activity instanceof OpenDocument)
            callback = (OpenDocument) activity;
        super.onAttach(activity);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The wrapper is stretched to the full dialog width so the wrap-content grid inside it can
        // be centred horizontally.
        android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) layout.getLayoutParams();
        params.width = android.widget.FrameLayout.LayoutParams.MATCH_PARENT;
        layout.setLayoutParams(params);

        params = (android.widget.FrameLayout.LayoutParams) gridView.getLayoutParams();
        params.width = android.widget.FrameLayout.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER_HORIZONTAL;
        gridView.setLayoutParams(params);
        super.onViewCreated(view, savedInstanceState);
    }

    public GridView getGridView() {
        final GridView gridView = new GridView(getActivity());
        gridView.setNumColumns(2);
        // The 150 dp width is converted to pixels using the screen density; at a density of 2.0
        // each column is 300 px.
        gridView.setColumnWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150.0f, getResources().getDisplayMetrics()));
        gridView.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
        gridView.setGravity(Gravity.CENTER_HORIZONTAL);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position is looked up in the adapter to get back the item that was
                // built from a plugin.
                HomeFragment.Item item = (HomeFragment.Item) adapter.getItem(position);
                dismiss();
                EditorPlugin editorPlugin = item.getPlugin();
                // A null plugin or a missing callback skips the open, and the file argument is
                // always null here.
                if (callback != null && editorPlugin != null)
                    callback.openDocument(editorPlugin, null);
            }
        });
        return gridView;
    }

    public static interface OpenDocument {
        public void openDocument(EditorPlugin eplugin, File file);
    }

}
