/*
 * Row for a file-system path. It shows the file name in a recycled view, with a trailing * while
 * invalidated, and clicking it opens details with no plugin. The absolute path serves as its
 * identificator, so rows for the same file compare equal. getParent asks the factory to wrap the
 * parent folder.
 */
package cz.brivimex.latexeditor.content;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import cz.brivimex.latexeditor.R;

import java.io.File;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.TextView;

public class FileFile extends ItemContent implements FileItem {

	protected File file;
	protected int resource;
	/**
	 * Set by invalidate, cleared by validate, and shown only as the * in toString.
	 */
	protected boolean invalidated = false;

	public FileFile(File file, int resource) {
		this.file = file;
		this.resource = resource;
	}

	@Override 
	public void invalidate(){
		invalidated = true;
	}

	@Override 
	public void validate(){
		invalidated = false;
	}

	
	public String getIdentificator() {
		return file.getAbsolutePath();
	}

	public File getFile() {
		return file;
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
			viewHolder.image = (ImageView) rowView.findViewById(R.id.image);
			rowView.setTag(viewHolder);
		}
		// fill data
		ViewHolder holder = (ViewHolder) rowView.getTag();
		// Unlinks the previous row that used this recycled view, so that row's holder no longer
		// points here.
		if (holder.item != null)
			holder.item.holder = null;
		this.holder = holder;
		holder.item = this;
		holder.text.setText(this.toString());
		// Cleared so a recycled view keeps no icon from an earlier row.
		holder.image.setImageDrawable(null);
		return rowView;
	}

	
	public String getContent() {
		return file.getPath();
	}

	
	public void onClick(OpenableDetails openable) {
			openable.openDetails(this,null);
	}

	
	public boolean isFile() {
		return file.isFile();
	}

	
	public void setFile(File file){
		this.file = file;
	}
	@Override
	public boolean isDirectory() {
		return file.isDirectory();
	}

	public String toString(){
		return file.getName() + (this.invalidated?"*":"");
	}

	public DirectoryItem getParent(FileFactory factory) {
		// The factory must return a DirectoryItem for the parent folder; getParentFile is null at
		// the file-system root.
		return (DirectoryItem) factory.fileFactory(file.getParentFile());
	}

	
	/**
	 * Priority 1 sorts files after directories (2) and the up row (3) in ItemContent.compareTo.
	 */
	public int getPriority() {
		return 1;
	}

	
	public  boolean isDocument(){
		return false;
	}


}
