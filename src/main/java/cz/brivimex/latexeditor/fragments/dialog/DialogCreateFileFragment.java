/*
 * Shows a dialog that creates a single file, named by the user, in a directory chosen through a
 * FileDialog, and hands it to the host activity through OnFileCreatedListener. The directory field
 * starts from the last used directory stored in shared preferences. Both choosing a directory and
 * detaching the fragment write that directory back. setData must run before first display, and a
 * saved Bundle restores name, data, flag and plugin after recreation. The dialog closes itself
 * only when the listener reports success.
 */
package cz.brivimex.latexeditor.fragments.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;

import cz.brivimex.latexeditor.EditorApplication;
import cz.brivimex.latexeditor.FileDialog;
import cz.brivimex.latexeditor.R;
import cz.brivimex.latexeditor.content.FilePlugin;
import cz.brivimex.latexeditor.library.interfaces.EditorPlugin;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Toast;

public class DialogCreateFileFragment extends DialogFragment {

	public static final String STATE_PLUGIN_ID = "plugin_id";
	/**
	 * These keys are read back in onCreateDialog; the directory path is not saved in the Bundle
	 * and comes from preferences instead.
	 */
	public static String STATE_NAME = "state_document_dir";
	public static String STATE_DATA = "state_source_file";
	public static String STATE_DELETE_RECOVERY = "state_delete_recovery";
	private EditText textName;
	private String name;
	private String data;
	private boolean deleteRecovery;
	/**
	 * Holds the attached activity when it implements the interface, otherwise null; while it is
	 * null, createFile reports failure and the dialog stays open.
	 */
	private OnFileCreatedListener onFileCreatedListener;
	private EditorPlugin plugin;
	private EditText textViewPath;
	/**
	 * Created on the first tap of the path field and reused afterwards, so its starting directory
	 * is whatever the field held at that first tap.
	 */
	private FileDialog fileDialog;


	public interface OnFileCreatedListener {
		boolean fileCreated(EditorPlugin plugin, File file, String data, boolean deleteRecovery);
	}

	/**
	 * Stores the absolute path of the chosen directory as the last used one and shows it in the
	 * path field, which is where the create button reads the target directory.
	 */
	private FileDialog.FileSelectListener selectListener = new FileDialog.FileSelectListener() {

		@Override
		public void onFileSelected(File result) {

			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			final SharedPreferences.Editor editor = preferences.edit();
			editor.putString(EditorApplication.PREF_LAST_USED_DIRECTORY, result.getAbsolutePath());
			editor.commit();
			textViewPath.setText(result.getPath());
		}
	};

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	public void setData(EditorPlugin plugin, String name, String data,
			boolean deleteRecovery) {
		// Trims the name with FilePlugin.FILE_PATTERN, keeping group 1 when it matches and the
		// whole name otherwise.
		Matcher matcher = FilePlugin.FILE_PATTERN.matcher(name);
		if (matcher.matches()) {
			this.name = matcher.group(1);
		} else {
			this.name = name;
		}
		this.data = data;
		this.deleteRecovery = deleteRecovery;
		this.plugin = plugin;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the edited name rather than the one from setData, so changes typed by the user
		// survive recreation.
		outState.putString(STATE_NAME, textName.getText().toString());
		outState.putBoolean(STATE_DELETE_RECOVERY, deleteRecovery);
		outState.putString(STATE_DATA, data);
		outState.putString(STATE_PLUGIN_ID, plugin.getIdentifier());

		super.onSaveInstanceState(outState);
	}

	@SuppressLint("DefaultLocale")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_create_file, null, false);
		final Button createFile = (Button) view.findViewById(R.id.buttonCreateFile);
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(view);

		final Activity activity = getActivity();

		// Restored values replace those from setData because setData is not called again on
		// recreation; the plugin must be restored before the title, which reads its document name.
		if (savedInstanceState != null) {
			name = savedInstanceState.getString(STATE_NAME);
			deleteRecovery = savedInstanceState.getBoolean(STATE_DELETE_RECOVERY);
			data = savedInstanceState.getString(STATE_DATA);
			plugin = ((EditorApplication)getActivity().getApplication()).
					getPluginById(savedInstanceState.getString(STATE_PLUGIN_ID));
		}

		// Set the dialog title
		if (dialog != null) {
			dialog.setTitle(activity.getString(R.string.dialog_create_file_title, plugin.getDocumentName()));
		}

		textName = (EditText) view.findViewById(R.id.formName);
		textName.setText(name);
		// Set the click listener for the ok here.
		createFile.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("ShowToast")
			@Override
			public void onClick(View v) {
				// The file name is group 1 of FilePlugin.FILE_PATTERN plus a dot and the plugin's
				// first extension, placed in the directory shown in the path field. Text that does
				// not match only shows a toast asking for a name.
				final String[] extensions = plugin.getExtensions();
				final String text = textName.getText().toString();
				Matcher matcher = FilePlugin.FILE_PATTERN.matcher(text);
				if (matcher.matches()) {

					final String name = matcher.group(1);
					boolean exists = false;

					final File file = new File(
							textViewPath.getText().toString(), name + "."
									+ extensions[0]);

					try {
						// A file that already exists, or that createNewFile fails to make, leads
						// to the overwrite question instead of creation.
						if (file.exists() || !file.createNewFile()) {
							exists = true;
						} else {
							// The dialog is dismissed only when the listener accepted the file.
							if (createFile(file)) {
								dismiss();
							}

						}
					} catch (IOException e) {
						Toast.makeText(getActivity(), "IO Error!", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}

					if (exists) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(activity.getString(R.string.file_already_exists));
						builder.setCancelable(true);
						builder.setPositiveButton(activity.getString(R.string.file_already_exists_yes),
								new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int buttonId) {
								// Overwriting passes the existing file to the listener as it is,
								// without deleting it first.
								if (createFile(file)) {
									dismiss();
								}
								dialog.dismiss();
							}
						});
						builder.setNegativeButton(activity.getString(R.string.file_already_exists_no),
								new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});

						builder.create().show();
					}
				} else {
					Toast.makeText(
							getActivity(),
							activity.getString(R.string.havent_filled_file_name),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// The path field starts from the last used directory, falling back to
		// Environment.getExternalStoragePublicDirectory when none is stored.
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(view.getContext());

		textViewPath = (EditText) view.findViewById(R.id.formPath);
		textViewPath
				.setText(preferences.getString(EditorApplication.PREF_LAST_USED_DIRECTORY,
						Environment
								.getExternalStoragePublicDirectory("")
								.toString()));
		textViewPath.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (fileDialog == null) {
					fileDialog = new FileDialog(view.getContext(), selectListener,
							textViewPath.getText().toString(), true);
					fileDialog.setTitle(R.string.dialog_directories_chooser);
				}
				fileDialog.show();

			}
		});

		return dialog;
	}

	/**
	 * Returns the listener's result, showing an error toast on false; without a listener it
	 * returns false, so the dialog is not dismissed.
	 */
	private boolean createFile(File file) {

		if (onFileCreatedListener != null) {
			if (onFileCreatedListener.fileCreated(plugin, file, data, deleteRecovery)) {
				return true;
			} else {
				Toast.makeText(getActivity(), "IO Error!", Toast.LENGTH_SHORT).show();
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public void onAttach(org.holoeverywhere.app.Activity activity) {
		// An activity that does not implement OnFileCreatedListener leaves the listener null, and
		// the dialog then never dismisses itself after a create.
		super.onAttach(activity);
		try {
			onFileCreatedListener = (OnFileCreatedListener) activity;
		} catch (ClassCastException e) {
			// not interested in such
		}
	}

	@Override
	public void onDetach() {
		// Persists whatever path is in the field when the fragment leaves, including one typed by
		// hand, so the next dialog starts there. This runs before super.onDetach while getActivity
		// is still available.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString(EditorApplication.PREF_LAST_USED_DIRECTORY, textViewPath.getText().toString());
		editor.commit();
		super.onDetach();
		onFileCreatedListener = null;
	}
}
