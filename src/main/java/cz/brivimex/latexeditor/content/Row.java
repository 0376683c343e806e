/*
 * A displayable, sortable list entry: a view type and a view for display, a priority for ordering,
 * and an identificator for matching rows.
 */
package cz.brivimex.latexeditor.content;

import android.content.Context;
import android.view.View;

public interface Row extends Comparable<Row> {
	
	public int getViewType();

	public void setPosition(int i);

	public String getContent();

	public View getView(View convertView, View parent, Context context);

	public int getPriority();

	public boolean isFile();

	public boolean isDirectory();
	
	public String getIdentificator();

}
