// Stands in for HoloEverywhere's Toast; makeText and LENGTH_SHORT are the platform's.
package org.holoeverywhere.widget;

import android.content.Context;

public class Toast extends android.widget.Toast {
	public Toast(Context context) {
		super(context);
	}
}
