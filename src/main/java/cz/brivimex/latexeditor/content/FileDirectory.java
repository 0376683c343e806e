/*
 * Row for a directory: it lists its children through a factory and, when clicked, opens itself in
 * the browser through setValues. Its view shows only a title, with no image.
 */
package cz.brivimex.latexeditor.content;

import android.content.Context;
import android.view.View;

import cz.brivimex.latexeditor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.TextView;

public class FileDirectory extends FileFile implements DirectoryItem {

	private int resource;
	public FileDirectory(File file,int resource) {
			super(file, resource);
			this.resource = resource;
	}

	@Override
	public  boolean isDocument(){
		return false;
	}
	
	@Override
	public List<FileItem> getChildren(FileFactory fileFactory) {
		// listFiles returns null when the path cannot be listed, and that gives a null list rather
		// than an empty one.
		File[] files = this.file.listFiles();
		List<FileItem> items;
		if (files == null) {
			items = null;
		} else {
			items = new ArrayList<FileItem>();
			for (File file : files) {
				// Files that the factory maps to null are left out.
				FileItem row = fileFactory.fileFactory(file);
				if (row != null)
					items.add(row);
			}
		}
		return items;
	}

	/**
	 * View type 2, against 1 for plugin rows and 0 for the up row.
	 */
	public int getViewType() {
		return 2;
	}

	public int getPriority() {
		return 2;
	}

	public void onClick(OpenableDetails openable) {
		openable.setValues(this);
	}

	public View getView(View convertView, View parent, Context context) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(resource, null);
			// configure view holder
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.text = (TextView) rowView.findViewById(R.id.text_title);
			rowView.setTag(viewHolder);
		}
		// fill data
		ViewHolder holder = (ViewHolder) rowView.getTag();

		// A recycled view may still be bound to another row; unlinking that row keeps each holder
		// tied to one item.
		if (holder.item != null)
			holder.item.holder = null;
		this.holder = holder;
		holder.item = this;
		holder.text.setText(this.toString());
		return rowView;
	}
}
