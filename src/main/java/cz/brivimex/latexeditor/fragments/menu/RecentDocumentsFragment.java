/*
 * Shows up to 15 recently opened documents that still exist on disk as a grid, and opens a tapped
 * one through a plugin activity. onCreate reads the recent list from the database and turns each
 * existing path into a FileItem with a DeviceFileFactory that knows the installed plugins. It then
 * hands the adapter to the parent before calling super.onCreate, so the adapter is already set
 * while the parent's onCreate runs. getAbsListView builds the grid. Its click handler passes this
 * fragment to the item's onClick as the OpenableDetails target, which can lead back to
 * openDetails.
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
import cz.brivimex.latexeditor.adapters.RowListAdapter;
import cz.brivimex.latexeditor.content.DirectoryItem;
import cz.brivimex.latexeditor.content.FileItem;
import cz.brivimex.latexeditor.content.OpenableDetails;
import cz.brivimex.latexeditor.databases.RecentDocumentsDatabase;
import cz.brivimex.latexeditor.library.interfaces.EditorPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.holoeverywhere.widget.GridView;

public class RecentDocumentsFragment extends ItemsFragment implements OpenableDetails {

    RowListAdapter<FileItem> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Collection<EditorPlugin> plugins = ((EditorApplication) getActivity()
                .getApplication()).getPlugins();
        RecentDocumentsDatabase dbRecent = new RecentDocumentsDatabase(getActivity());
        // Asks the database for at most 15 entries.
        RecentDocumentsDatabase.RecentDocument[] recent = dbRecent.getRecentDocuments(15);
        DeviceFileFactory factory = new DeviceFileFactory(R.layout.item_directory_grid, 0, true);
        factory.setPlugins(plugins);
        ArrayList<FileItem> fileItems = new ArrayList<>();
        for (RecentDocumentsDatabase.RecentDocument r : recent) {
            // A null entry ends the loop, so any entries after it are skipped rather than checked.
            if (r == null) break;
            String path = r.getPath();
            if (path == null) continue;
            File f = new File(path);
            // Files deleted or moved since they were opened are left out of the grid.
            if (f.exists()) {
                FileItem item = factory.fileFactory(f);
                // The factory can return null for a file it does not turn into an item, and such
                // files are skipped.
                if (item != null){
                    fileItems.add(item);
                }
            }
        }
        adapter = new RowListAdapter<>(getActivity(), fileItems);

        setAdapter(adapter);
        super.onCreate(savedInstanceState);
    }

    @Override
    public AbsListView getAbsListView() {
        GridView mRecView = new GridView(getActivity());
        mRecView.setNumColumns(GridView.AUTO_FIT);
        // The column width is 150 dp converted to pixels for this screen, so at a density of 2.0
        // each column is 300 px wide and AUTO_FIT fits as many as the width allows.
        mRecView.setColumnWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics()));
        mRecView.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
        mRecView.setGravity(Gravity.CENTER);
        mRecView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                FileItem item = adapter.getItem(position);
                item.onClick(RecentDocumentsFragment.this);
            }
        });
        return mRecView;
    }

    @Override
    public void openDetails(FileItem item, EditorPlugin plugin) {
        // Without a plugin the tap opens nothing.
        if (plugin != null)
            PluginActivity.open(getSupportActivity(), plugin, new File(item.getContent()));
    }

    @Override
    public void setValues(DirectoryItem item) {

    }

}
