/*
 * Browses the template folder tree in a multi-select grid, opens a chosen template through a
 * plugin and remembers the current folder when the fragment is recreated. onCreate restores the
 * last folder path from the saved state and builds a FileSystemListAdapter rooted at the template
 * folder but starting in that last folder. It sets the adapter before calling super.onCreate.
 * setValues, given a DirectoryItem, moves the adapter there and records its path, which
 * onSaveInstanceState writes out. getAbsListView adds modal multiple choice and a context menu to
 * the grid.
 */
package cz.brivimex.latexeditor.fragments.menu;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import cz.brivimex.latexeditor.EditorApplication;
import cz.brivimex.latexeditor.R;
import cz.brivimex.latexeditor.activities.PluginActivity;
import cz.brivimex.latexeditor.adapters.DeviceFileFactory;
import cz.brivimex.latexeditor.adapters.FileSystemListAdapter;
import cz.brivimex.latexeditor.content.DirectoryItem;
import cz.brivimex.latexeditor.content.FileDirectory;
import cz.brivimex.latexeditor.content.FileItem;
import cz.brivimex.latexeditor.content.OpenableDetails;
import cz.brivimex.latexeditor.library.interfaces.EditorPlugin;

import java.io.File;
import java.util.Collection;

import org.holoeverywhere.widget.GridView;

public class TemplatesFragment extends ItemsFragment implements OpenableDetails {

    FileSystemListAdapter adapter;
    private int resourceDir = R.layout.item_directory_grid;
    private int resourceUpDir = R.layout.item_levelup_grid;
    /**
     * Bundle key under which the current folder path survives recreation.
     */
    public static final String STATE_DIRECTORY = "state_directory";
    /**
     * A null value means the grid starts at the template root.
     */
    private String lastDirectory = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onSaveInstanceState stores null while still at the root, so a restored null also leads
        // back to the root.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_DIRECTORY)) {
            lastDirectory = savedInstanceState.getString(STATE_DIRECTORY);
        }
        DeviceFileFactory factory = new DeviceFileFactory(resourceDir, resourceUpDir, true);
        Collection<EditorPlugin> plugins = ((EditorApplication) getActivity()
                .getApplication()).getPlugins();
        factory.setPlugins(plugins);

        FileDirectory root = new FileDirectory(EditorApplication.getDocumentsTemplateFiles(), resourceDir);
        FileDirectory directory;
        if (lastDirectory == null){
            directory = root;
        }
        else{
            // The restored path is opened as is, while root stays the template folder, so the
            // adapter knows both the tree's top and the current position.
            directory = new FileDirectory(new File(lastDirectory), resourceDir);
        }
        adapter = new FileSystemListAdapter(getActivity(), root, directory, factory);
        setAdapter(adapter);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_DIRECTORY, lastDirectory);
        super.onSaveInstanceState(outState);
    }

    @Override
    public AbsListView getAbsListView() {
        GridView mRecView = new GridView(getActivity());
        mRecView.setNumColumns(GridView.AUTO_FIT);
        mRecView.setColumnWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics()));
        mRecView.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
        mRecView.setGravity(Gravity.CENTER);
        // A long press starts modal multiple selection, which MultiChoiceListener handles with the
        // same adapter and grid.
        mRecView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        mRecView.setMultiChoiceModeListener(new MultiChoiceListener(adapter, mRecView));
        mRecView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                FileItem item = adapter.getItem(position);
                item.onClick(TemplatesFragment.this);
            }
        });
        registerForContextMenu(mRecView);
        return mRecView;
    }

    @Override
    public void openDetails(FileItem item, EditorPlugin plugin) {
        // Opens the template file with the two extra flags set to false and true, unlike
        // RecentDocumentsFragment, which uses the shorter call.
        if (plugin != null)
            PluginActivity.open(getSupportActivity(), plugin, new File(item.getContent()), false, true);
    }

    @Override
    public void setValues(DirectoryItem item) {
        adapter.setValues(item);
        // Recording the content string here is what makes the next onSaveInstanceState save the
        // folder the user is in.
        lastDirectory = item.getContent();
    }

}
