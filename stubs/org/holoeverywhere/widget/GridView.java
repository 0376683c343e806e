// Stands in for HoloEverywhere's GridView: CHOICE_MODE_MULTIPLE_MODAL runs an appcompat ActionMode (see ModalChoice).
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class GridView extends android.widget.GridView {
	// No initializer: the super constructor calls setChoiceMode (android:choiceMode), which may set it.
	private ModalChoice modalChoice;

	public GridView(Context context) {
		super(context);
	}

	public GridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMultiChoiceModeListener(ListView.MultiChoiceModeListener listener) {
		if (modalChoice == null)
			modalChoice = new ModalChoice(this);
		modalChoice.listener = listener;
	}

	/**
	 * CHOICE_MODE_MULTIPLE_MODAL never reaches the platform grid, whose modal mode would start a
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
