// Stands in for HoloEverywhere's ListView: CHOICE_MODE_MULTIPLE_MODAL runs an appcompat ActionMode (see ModalChoice).
package org.holoeverywhere.widget;

import android.content.Context;
import android.support.v7.view.ActionMode;
import android.util.AttributeSet;
import android.view.View;

public class ListView extends android.widget.ListView {
	// No initializer: the super constructor calls setChoiceMode (android:choiceMode), which may set it.
	private ModalChoice modalChoice;

	public interface MultiChoiceModeListener extends ActionMode.Callback {
		void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked);
	}

	public ListView(Context context) {
		super(context);
	}

	public ListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setMultiChoiceModeListener(MultiChoiceModeListener listener) {
		if (modalChoice == null)
			modalChoice = new ModalChoice(this);
		modalChoice.listener = listener;
	}

	/**
	 * CHOICE_MODE_MULTIPLE_MODAL never reaches the platform list, whose modal mode would start a
	 * platform ActionMode.
	 */
	@Override
	public void setChoiceMode(int choiceMode) {
		if (choiceMode == CHOICE_MODE_MULTIPLE_MODAL) {
			if (modalChoice == null)
				modalChoice = new ModalChoice(this);
			setOnItemLongClickListener(modalChoice);
			choiceMode = CHOICE_MODE_NONE;
		}
		super.setChoiceMode(choiceMode);
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		return modalChoice != null && modalChoice.onItemClick(position, id)
				|| super.performItemClick(view, position, id);
	}
}
