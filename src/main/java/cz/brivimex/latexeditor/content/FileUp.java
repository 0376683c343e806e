/*
 * The up row of a listing. It holds the directory currently shown, and when clicked it asks that
 * directory for its parent and moves the listing there if the parent exists.
 */
package cz.brivimex.latexeditor.content;

import android.content.Context;
import android.view.View;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.TextView;

public class FileUp extends ItemContent implements UpItem {
	/**
	 * Must be set through setParent before onClick, which dereferences it.
	 */
	DirectoryItem parent;
	FileFactory fileFactory;
	private int resource;

	public FileUp(FileFactory fileFactory, int resource) {
		this.fileFactory = fileFactory;
		this.resource = resource;
	}

	public View getView(View convertView, View parent, Context context) {
		// Reuses convertView only when it is a TextView, so views left from other row types are
		// inflated again.
		if (!(convertView instanceof TextView)) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(resource, null);
		}
		return convertView;
	}

	public boolean isFile() {
		return false;
	}

	public boolean isDirectory() {
		return false;
	}

	
	public int getViewType() {
		return 0;
	}

	
	public void onClick(OpenableDetails openable) {
		// A null parent leaves the listing unchanged.
		DirectoryItem dir = parent.getParent(fileFactory);
		if (dir != null) {
			openable.setValues(dir);
		}
	}

	
	public void setParent(DirectoryItem parent) {
		this.parent = parent;
	}

	@Override
	public DirectoryItem getParent(FileFactory factory) {
		return parent;
	}

	@Override
	public void setPosition(int position) {
		
	}

	@Override
	public String getContent() {
		return null;
	}

	@Override
	public boolean isDocument() {
		return false;
	}

	
	public void invalidate(){}

	public void validate(){}
	
	/**
	 * Priority 3 sorts the up row ahead of directories and files.
	 */
	public int getPriority(){
		return 3;
	}
	
	public String getIdentificator(){
		return null;
	}
}
