// Stands in for HoloEverywhere's ProgressDialog: a holo Dialog with a spinner and a message.
package org.holoeverywhere.app;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressDialog extends Dialog {
	private ProgressDialog(Context context) {
		super(context);
	}

	/**
	 * Shows a dialog that the user cannot cancel.
	 */
	public static ProgressDialog show(Context context, CharSequence title, CharSequence message) {
		ProgressDialog dialog = new ProgressDialog(context);
		Context themed = dialog.getContext();
		int padding = (int) (16 * themed.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(themed);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		layout.addView(new ProgressBar(themed));
		TextView messageView = new TextView(themed);
		messageView.setPadding(padding, 0, 0, 0);
		messageView.setText(message);
		layout.addView(messageView);
		dialog.setTitle(title);
		dialog.setContentView(layout);
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}
}
