/*
 * Shows a first-run dialog where the user picks the TeXMF root directory. Each choice is saved to
 * shared preferences and applied to the application at once. The Next button closes the dialog and
 * then calls the OnDialogDismiss callback, if setOnDismiss registered one.
 */
package cz.brivimex.latexeditor.fragments.dialog;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import cz.brivimex.latexeditor.EditorApplication;
import cz.brivimex.latexeditor.FileDialog;
import cz.brivimex.latexeditor.R;

import java.io.File;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.widget.EditText;

public class DialogFirstTimeFragment extends DialogFragment {

	private FileDialog fileDialog;
	private OnDialogDismiss onDialogDismiss;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_firsttime, container);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		Dialog dialog = getDialog();
		if (dialog != null) {
			dialog.setTitle(getActivity().getString(R.string.dialog_first_time_title));
		}

		// Back presses and outside touches cannot close the dialog, so the Next button is its only
		// exit.
		this.setCancelable(false);


		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(view.getContext());


		// The field starts empty when no root has been stored yet.
		String texmfRoot = preferences.getString(EditorApplication.PREF_TEXMF_ROOT, null);

		final EditText textViewPath = (EditText) view.findViewById(R.id.formPath);
		textViewPath.setText(texmfRoot);
		textViewPath.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The chooser is built once, starting at the field's content at the first tap, and
				// then reused. Each selection updates the field, stores the path as the TeXMF root
				// and tells the application to switch to it.
				if (fileDialog == null) {
					fileDialog = new FileDialog(view.getContext(), new FileDialog.FileSelectListener() {

						@Override
						public void onFileSelected(File result) {
							textViewPath.setText(result.getPath());
							preferences.edit().putString(EditorApplication.PREF_TEXMF_ROOT, result.getPath()).commit();
							((EditorApplication)getActivity().getApplication()).changeTeXMFRoot(result.getPath());
						}
					}, textViewPath.getText().toString(), true);
					fileDialog.setTitle(R.string.dialog_directories_chooser);
				}
				fileDialog.show();

			}
		});


		view.findViewById(R.id.nextButton).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Dismisses before notifying, so the callback runs while this dialog is
						// already closing.
						dismiss();
						if (onDialogDismiss != null) {
							onDialogDismiss.dismissed();
						}
					}
				});

		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * The callback is held only in this field, so it must be set before Next is pressed.
	 */
	public void setOnDismiss(OnDialogDismiss onDialogDismiss) {
		this.onDialogDismiss = onDialogDismiss;
	}

	public interface OnDialogDismiss {
		void dismissed();
	}

}
