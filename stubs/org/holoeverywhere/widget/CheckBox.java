// Stands in for HoloEverywhere's CheckBox.
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class CheckBox extends android.widget.CheckBox {
	public CheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
