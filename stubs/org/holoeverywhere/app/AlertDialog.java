// Stands in for HoloEverywhere's AlertDialog: a holo Dialog with a title, a message, a custom view and up to three buttons.
package org.holoeverywhere.app;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AlertDialog extends Dialog {
	private final TextView titleView;
	private final TextView messageView;
	private final FrameLayout customPanel;
	// Indexed by -1 - which: positive, negative, neutral.
	private final Button[] buttons = new Button[3];

	protected AlertDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context);
		setCancelable(cancelable);
		setOnCancelListener(cancelListener);
		// The title is a view of its own, shown only once a title is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Context themed = getContext();
		int padding = (int) (16 * themed.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(themed);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, 0);

		titleView = new TextView(themed);
		titleView.setTextSize(20);
		titleView.setPadding(0, 0, 0, padding);
		titleView.setVisibility(View.GONE);
		layout.addView(titleView);

		messageView = new TextView(themed);
		messageView.setPadding(0, 0, 0, padding);
		messageView.setVisibility(View.GONE);
		layout.addView(messageView);

		customPanel = new FrameLayout(themed);
		layout.addView(customPanel);

		LinearLayout buttonBar = new LinearLayout(themed);
		buttonBar.setGravity(Gravity.END);
		for (int i = buttons.length - 1; i >= 0; i--) {
			buttons[i] = new Button(themed, null, android.R.attr.buttonBarButtonStyle);
			buttons[i].setVisibility(View.GONE);
			buttonBar.addView(buttons[i]);
		}
		layout.addView(buttonBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(layout);
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		titleView.setText(title);
		titleView.setVisibility(View.VISIBLE);
	}

	public void setView(View view) {
		customPanel.removeAllViews();
		customPanel.addView(view);
	}

	/**
	 * which is DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL. A click calls
	 * the listener, then dismisses the dialog.
	 */
	public void setButton(final int which, CharSequence text, final OnClickListener listener) {
		// A which outside -1 to -3 fails here with ArrayIndexOutOfBoundsException (1 gives index
		// -2), unlike Android's AlertDialog, which throws IllegalArgumentException for a button
		// that does not exist.
		Button button = buttons[-1 - which];
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onClick(AlertDialog.this, which);
				dismiss();
			}
		});
	}

	/**
	 * This stub's Builder has no neutral button, icon, list items or cancel listener, all of which
	 * Android's AlertDialog.Builder offers, and create() always passes a null cancel listener.
	 */
	public static class Builder {
		private final Context context;
		private CharSequence title;
		private CharSequence message;
		private View view;
		private boolean cancelable = true;
		private CharSequence positiveText;
		private OnClickListener positiveListener;
		private CharSequence negativeText;
		private OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Context getContext() {
			return context;
		}

		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setView(View view) {
			this.view = view;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public Builder setPositiveButton(CharSequence text, OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(CharSequence text, OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		public AlertDialog create() {
			AlertDialog dialog = new AlertDialog(context, cancelable, null);
			if (title != null)
				dialog.setTitle(title);
			if (message != null) {
				dialog.messageView.setText(message);
				dialog.messageView.setVisibility(View.VISIBLE);
			}
			if (view != null)
				dialog.setView(view);
			if (positiveText != null)
				dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
			if (negativeText != null)
				dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
			return dialog;
		}
	}
}
