/*
 * Shows the device's public external storage as a browsable list of files and folders, starting at
 * the folder saved in the instance state when there is one. onCreate builds a
 * FileSystemListAdapter from a root and a current FileDirectory and hands it to ItemsFragment,
 * which attaches it to the ListView made by getAbsListView. A row click calls the row's onClick
 * with this fragment, and the row answers through the OpenableDetails methods: setValues moves
 * into a directory and records its path, and openDetails opens a file in the given plugin.
 */
package cz.brivimex.latexeditor.fragments.menu;

import android.os.Bundle;
import android.os.Environment;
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

import org.holoeverywhere.widget.ListView;

public class DeviceFragment extends ItemsFragment implements OpenableDetails {
    /**
     * Assigned in onCreate, so it already exists when getAbsListView's click handler reads it.
     */
    FileSystemListAdapter adapter;
    public static final String STATE_DIRECTORY = "state_directory";
    private String lastDirectory = null;
    private int resourceDir = R.layout.item_directory;
    private int resourceUpDir = R.layout.item_levelup;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // A null lastDirectory is still saved under this key; getString then returns null, and the
        // list falls back to the root.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_DIRECTORY)) {
            lastDirectory = savedInstanceState.getString(STATE_DIRECTORY);
        }

        DeviceFileFactory fileFactory = new DeviceFileFactory(resourceDir, resourceUpDir, false);
        Collection<EditorPlugin> plugins = ((EditorApplication) getActivity().getApplication()).getPlugins();
        fileFactory.setPlugins(plugins);

        FileDirectory root = new FileDirectory(Environment.getExternalStoragePublicDirectory(""), resourceDir);
        FileDirectory directory = lastDirectory == null ? root : new FileDirectory(new File(lastDirectory), resourceDir);
        adapter = new FileSystemListAdapter(
                getActivity(),
                root,
                directory,
                fileFactory
        );
        // Called before super.onCreate, while no list view exists yet; ItemsFragment keeps the
        // adapter and attaches it once its view is built.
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
        ListView listView = new ListView(getActivity());
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileItem row = adapter.getItem(position);
                row.onClick(DeviceFragment.this);
            }
        });
        registerForContextMenu(listView);
        return listView;

    }

    @Override
    public void openDetails(FileItem item, EditorPlugin plugin) {
        if (plugin != null) {
            // When no plugin is given for the item, nothing happens.
            PluginActivity.open(getSupportActivity(), plugin, new File(item.getContent()));
        }
    }

    @Override
    public void setValues(DirectoryItem item) {
        adapter.setValues(item);
        // Kept so onSaveInstanceState can bring the list back to this folder after recreation.
        lastDirectory = item.getContent();
    }
}
