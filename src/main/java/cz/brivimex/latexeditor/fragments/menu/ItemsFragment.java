/*
 * Base fragment that hosts a list or grid inside a FrameLayout and keeps the adapter separate from
 * the view, so subclasses can set the adapter in onCreate before any view exists. onCreateView
 * only creates the empty frame. onViewCreated makes the frame fill its parent and calls initViews,
 * which asks the subclass for a fresh AbsListView, attaches the stored adapter and adds the view
 * to the frame. MultiChoiceListener drives the contextual action bar over a FileSystemListAdapter
 * and deletes the checked entries from disk and from the adapter.
 */
package cz.brivimex.latexeditor.fragments.menu;

import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import cz.brivimex.latexeditor.R;
import cz.brivimex.latexeditor.adapters.FileSystemListAdapter;
import cz.brivimex.latexeditor.content.FileItem;
import cz.brivimex.latexeditor.content.FilePlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.FrameLayout;
import org.holoeverywhere.widget.GridView;
import org.holoeverywhere.widget.ListView;

public abstract class ItemsFragment extends Fragment
{
	private ListAdapter adapter;
	private AbsListView absListView;
    private FrameLayout layout;

	@Override 
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return layout = new FrameLayout(getActivity());
	}

	/**
	 * If the view already exists, the new adapter is applied at once; otherwise initViews applies
	 * it when the view is built.
	 */
	public void setAdapter(ListAdapter adapter)
	{
		this.adapter = adapter;
		if (absListView != null)
			absListView.setAdapter(adapter);
	}
	
	@Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layout.setLayoutParams(params);
		initViews();
    }
	
	private void initViews()
	{
		// Removing the old view first keeps only one list inside the frame when the view is built
		// again.
		if (absListView != null)
			layout.removeView(absListView);
			
		absListView = getAbsListView();
		if (adapter != null)
		{
			if (absListView instanceof ListView)
				((ListView)absListView).setAdapter(adapter);
			else if (absListView instanceof GridView)
				((GridView)absListView).setAdapter(adapter);
			else
				absListView.setAdapter(adapter);
		}

		// The child has layout parameters only once addView has given it defaults, so its width is
		// set afterwards.
		layout.addView(absListView);
        ViewGroup.LayoutParams layoutParams = absListView.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        absListView.setLayoutParams(layoutParams);
	}

	public abstract AbsListView getAbsListView();

	public static class MultiChoiceListener implements ListView.MultiChoiceModeListener {
        private FileSystemListAdapter adapter;
        private AbsListView absListView;

		public MultiChoiceListener(FileSystemListAdapter adapter, AbsListView absListView)
		{
			this.adapter = adapter;
			this.absListView = absListView;
		}
	 
		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

			
		}
 
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {	
			switch (item.getItemId()) {
			case R.id.delete_item:
                SparseBooleanArray checkedItems;
                // The array maps adapter positions to checked flags and can also hold positions
                // whose flag is false, hence the valueAt check below.
                if (absListView instanceof ListView)
                    checkedItems = ((ListView) absListView).getCheckedItemPositions();
                else if (absListView instanceof GridView)
                    checkedItems = ((GridView) absListView).getCheckedItemPositions();
                else checkedItems = absListView.getCheckedItemPositions();

				int index = checkedItems.size();
                List<FileItem> toRemove  = new ArrayList<>();
                FileItem row;
				for (int i =0; i<index;++i)
				{
					if (checkedItems.valueAt(i))
					{
						int position = checkedItems.keyAt(i);
						row = adapter.getItem(position);


                        String path;
                        // A FilePlugin row is deleted through its File's absolute path and any
                        // other row through its content string. A null path or a missing file
                        // skips the disk step, but the row is still removed from the list.
                        if (row instanceof FilePlugin)
                            path = ((FilePlugin)row).getFile().getAbsolutePath();
                        else
                            path = row.getContent();
						if (path != null)
						{
							File file = new File(path);
							if (file.exists())
                                deleteFile(file);
						}

                        toRemove.add(row);
					}
				}

                // Rows are collected in the loop and removed together afterwards, so the positions
                // read from checkedItems still match the adapter as it was when delete was chosen.
                adapter.removeItems(toRemove);

				mode.finish();
				break;
			default:
				break;
			}
			// True is returned even for unknown menu ids, so every action click counts as handled.
			return true;
		}
 
		protected void deleteFile(File dir) {
		    // Children go first because File.delete cannot remove a directory that still has
		    // entries. listFiles returns null when the directory cannot be read, and then only the
		    // directory itself is tried.
		    if (dir.isDirectory()) {
		        File[] children = dir.listFiles();
		        if (children != null) {
		            for (File child : children)
                        deleteFile(child);
		        }
		    }
		    dir.delete();
	    }

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.contextlistmenu, menu);
			return true;
		}
 
		@Override
		public void onDestroyActionMode(ActionMode mode) {
		}
 
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			
			return true;
		}
	}
}
