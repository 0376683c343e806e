// Stands in for HoloEverywhere's NumberPicker, with its own value listener.
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class NumberPicker extends android.widget.NumberPicker {
	// Set while a listener runs, so values that a listener sets on pickers do not notify again.
	private static boolean notifying;
	private OnValueChangeListener listener;

	public interface OnValueChangeListener {
		void onValueChange(NumberPicker picker, int oldVal, int newVal);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The listener hears every change of the value, by the user or by setValue, except the
	 * changes that a listener makes itself: the width and height pickers set each other.
	 */
	public void setOnValueChangedListener(OnValueChangeListener listener) {
		this.listener = listener;
		super.setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
				notifyChange(oldVal, newVal);
			}
		});
	}

	@Override
	public void setValue(int value) {
		int oldVal = getValue();
		super.setValue(value);
		if (getValue() != oldVal)
			notifyChange(oldVal, getValue());
	}

	private void notifyChange(int oldVal, int newVal) {
		if (listener == null || notifying)
			return;
		notifying = true;
		try {
			listener.onValueChange(this, oldVal, newVal);
		} finally {
			notifying = false;
		}
	}
}
