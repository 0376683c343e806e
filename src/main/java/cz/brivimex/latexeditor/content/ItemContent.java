/*
 * Base for list rows: it keeps checked state, position and an attached view, and defines ordering
 * and equality. Rows sort by descending priority, then by toString. Two rows are equal when both
 * identificators are non-null and match.
 */
package cz.brivimex.latexeditor.content;

import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;

import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.TextView;

public abstract class ItemContent implements Checkable,Row {
	private Boolean selected = false;
	private int position;
	private View view;
	/**
	 * The holder of the view currently showing this row; subclasses set it in getView and clear it
	 * when that view is reused for another row.
	 */
	public ViewHolder holder;

	
	public String getIdentificator() {
		return null;
	}

	public void setContent(String content) {

	}

	
	public String getContent() {
		return null;
	}

	public int getPosition() {
		return position;
	}

	
	public void setPosition(int i) {
		position = i;
	}

	public View getView() {
		return view;
	}

	public void setView(View obj) {
		view = obj;
	}

	
	public boolean isChecked() {
		return selected;
	}

	
	public void setChecked(boolean checked) {
		selected = checked;
	}

	
	public void toggle() {
		setChecked(!isChecked());
	}
	
	public int getViewType() {
		return 0;
	}
	
	public int getPriority() {
		return 0;
	}

	@Override
	public boolean isFile() {
		return false;
	}

	@Override
	public boolean isDirectory() {
		return false;
	}

	
	public int compareTo(Row another) {
		// Higher priority comes first. Comparing the up row (3) with a file (1) gives 1 - 3 = -2,
		// so the up row sorts ahead.
		int compare = another.getPriority() - this.getPriority();
		if(compare == 0)
			compare = this.toString().compareTo(another.toString());
		return compare;
	}

	public boolean equals(Object another){
		if(another instanceof Row){
			String identificatorAnother =((Row) another).getIdentificator();
			String identificator = this.getIdentificator();
			if(identificatorAnother != null && identificator != null)
				return identificator.equals(identificatorAnother);
		}
		// Falls back to identity when either identificator is null, as for the up row.
		return super.equals(another);
	}
	/**
	 * Cached child views of a row, stored as the view's tag; item is the row the view shows now.
	 */
	static public class ViewHolder {
		public TextView text;
		public ImageView image;
		public CheckBox checkbox;
		public ItemContent item;

	}
}
