/*
 * Shows the application's documents folder as a grid of files and folders that can be opened,
 * browsed and multi-selected for deletion. onCreate restores the last visited folder and sets up a
 * DeviceFileFactory with the plugins and setHideHidden(true). It then hands a
 * FileSystemListAdapter to ItemsFragment. getAbsListView builds the grid with a
 * MultiChoiceListener for deletion and a click handler that passes this fragment to the row. The
 * row answers through setValues to change folder or openDetails to open a file in a plugin.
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

public class MyDocumentsFragment extends ItemsFragment implements OpenableDetails
{
	FileSystemListAdapter adapter;

    public static final String STATE_DIRECTORY = "state_directory";
	private String lastDirectory = null;

    /**
     * Grid versions of the layout resources DeviceFragment uses for its list rows.
     */
    private int resourceDir = R.layout.item_directory_grid;
    private int resourceUpDir = R.layout.item_levelup_grid;

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
        // A saved null path still leaves lastDirectory null, so the grid starts at the documents
        // root.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_DIRECTORY))
            lastDirectory = savedInstanceState.getString(STATE_DIRECTORY);

        DeviceFileFactory fileFactory = new DeviceFileFactory(resourceDir, resourceUpDir, true);
        Collection<EditorPlugin> plugins = ((EditorApplication) getActivity().getApplication()).getPlugins(null, null);

        fileFactory.setPlugins(plugins);
        fileFactory.setHideHidden(true);

        FileDirectory root = new FileDirectory(EditorApplication.getDocumentsFiles(), resourceDir);
        FileDirectory directory = lastDirectory == null ? root : new FileDirectory(new File(lastDirectory), resourceDir);
		adapter = new FileSystemListAdapter(
				getActivity(),
                root,
                directory,
                fileFactory
        );
		// Set before super.onCreate, while no view exists; ItemsFragment attaches it when it
		// builds the grid.
		setAdapter(adapter);
		super.onCreate(savedInstanceState);
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_DIRECTORY, lastDirectory);
        super.onSaveInstanceState(outState);
    }

    @Override
	public AbsListView getAbsListView()
	{			
		GridView gridView = new GridView(getActivity());
		gridView.setNumColumns(GridView.AUTO_FIT);
		// 150 dp becomes pixels through the screen density, e.g. 300 px at density 2, and AUTO_FIT
		// fills the width with as many such columns as fit.
		gridView.setColumnWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics()));
		gridView.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
		gridView.setGravity(Gravity.CENTER);
		gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		// adapter is already assigned here, because onCreate runs before the view, and so
		// getAbsListView, is created.
		gridView.setMultiChoiceModeListener(new MultiChoiceListener (adapter, gridView));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileItem row = adapter.getItem(position);
				row.onClick(MyDocumentsFragment.this);
			}
		});
		registerForContextMenu(gridView);
		return gridView;
	}

	@Override
	public void openDetails(FileItem item, EditorPlugin plugin)
	{	
		// Nothing opens when no plugin is given for the item.
		if (plugin != null)
            PluginActivity.open(getSupportActivity(), plugin, new File(item.getContent()));
	}

	@Override
	public void setValues(DirectoryItem item) {
        adapter.setValues(item);
        // Recorded for onSaveInstanceState so the grid reopens in this folder.
        lastDirectory = item.getContent();
    }

}
