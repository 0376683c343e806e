// Part of the HoloEverywhere stand-in: the modal multiple choice of ListView and GridView, run by an appcompat ActionMode.
package org.holoeverywhere.widget;

import android.content.Context;
import android.content.ContextWrapper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

/**
 * While no mode runs, the list has no choice mode, so a tap is a plain item click. A long press
 * starts a support action mode on the activity and checks the item; while the mode runs the list
 * is in CHOICE_MODE_MULTIPLE, a tap toggles an item and the mode ends with the last unchecked one.
 * Ending the mode clears the choices. Without a listener a long press is left to the list.
 */
class ModalChoice implements ActionMode.Callback, AdapterView.OnItemLongClickListener {
	private final AbsListView list;
	ListView.MultiChoiceModeListener listener;
	private ActionMode mode;

	ModalChoice(AbsListView list) {
		this.list = list;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (mode != null)
			return true;
		if (listener == null)
			return false;
		Context context = list.getContext();
		while (!(context instanceof AppCompatActivity) && context instanceof ContextWrapper)
			context = ((ContextWrapper) context).getBaseContext();
		if (!(context instanceof AppCompatActivity))
			return false;
		((AppCompatActivity) context).startSupportActionMode(this);
		if (mode == null)
			return false;
		list.setItemChecked(position, true);
		listener.onItemCheckedStateChanged(mode, position, id, true);
		return true;
	}

	/**
	 * Handles an item click while the mode runs; returns false otherwise.
	 */
	boolean onItemClick(int position, long id) {
		if (mode == null)
			return false;
		boolean checked = !list.isItemChecked(position);
		list.setItemChecked(position, checked);
		listener.onItemCheckedStateChanged(mode, position, id, checked);
		if (mode != null && list.getCheckedItemCount() == 0)
			mode.finish();
		return true;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		if (!listener.onCreateActionMode(mode, menu))
			return false;
		this.mode = mode;
		list.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return listener.onPrepareActionMode(mode, menu);
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return listener.onActionItemClicked(mode, item);
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		listener.onDestroyActionMode(mode);
		this.mode = null;
		list.clearChoices();
		list.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
		list.invalidateViews();
	}
}
