/*
 * Shows a dialog that asks for a document name and creates the new document in its own folder
 * under a base directory. The typed text is cut at its first dot, and a folder of that name is
 * made. A file of the same name with the plugin's first extension is then handed to the host
 * activity through OnDocumentCreatedListener. setData must be called before the dialog is first
 * shown; after recreation the same values come back from the saved Bundle, with the plugin looked
 * up again by its identifier. Titles, labels, the base directory and the save call are protected
 * hooks that subclasses override.
 */
package cz.brivimex.latexeditor.fragments.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import cz.brivimex.latexeditor.EditorApplication;
import cz.brivimex.latexeditor.R;
import cz.brivimex.latexeditor.library.interfaces.EditorPlugin;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

public class DialogCreateDocumentFragment extends DialogFragment {

	public static final String STATE_PLUGIN_ID = "plugin_id";
	/**
	 * These keys are shared by onSaveInstanceState and onCreateDialog; changing the key on one
	 * side only loses that value when the dialog is recreated.
	 */
	public static String STATE_NAME = "state_document_dir";
	public static String STATE_DATA = "state_source_file";
	public static String STATE_DELETE_RECOVERY = "state_delete_recovery";
	public static String STATE_OPEN = "state_open";
	private EditText textName;
	protected String name;
	protected String data;
	protected boolean deleteRecovery;
	/**
	 * Set in onAttach only when the activity implements the interface, and cleared in onDetach;
	 * while it is null, created files are not reported to anyone.
	 */
	protected OnDocumentCreatedListener onFileCreatedListener;
	protected EditorPlugin plugin;
	protected boolean open;
	/**
	 * Group 1 is the text before the first dot and needs at least one character; group 2 is
	 * everything after it. For example "thesis.tex" gives "thesis" and "tex", while ".tex" or an
	 * empty string does not match.
	 */
	private static final Pattern filePattern = Pattern.compile("^([^\\.]+)[\\.]?(.*)$");

	public interface OnDocumentCreatedListener {
		boolean fileCreated(EditorPlugin plugin, File file, String data, boolean deleteRecovery, boolean open, boolean template);

		void onDismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (onFileCreatedListener != null) {
			onFileCreatedListener.onDismiss();
		}
		super.onDismiss(dialog);
	}

	/**
	 * Stores what the dialog needs before it is shown. A name like "report.tex" is trimmed to
	 * "report" so the field shows only the base name, and a name that does not match, such as
	 * ".tex", is kept whole.
	 */
	public void setData(EditorPlugin plugin, String name, String data,
			boolean deleteRecovery, boolean open) {
		Matcher matcher = filePattern.matcher(name);
		if (matcher.matches()) {
			this.name = matcher.group(1);
		} else {
			this.name = name;
		}
		this.open = open;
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
		// Saves the current text of the name field rather than the name passed to setData, so
		// edits survive recreation; the plugin is stored by identifier and resolved again in
		// onCreateDialog.
		outState.putString(STATE_NAME, textName.getText().toString());
		outState.putBoolean(STATE_DELETE_RECOVERY, deleteRecovery);
		outState.putString(STATE_DATA, data);
		outState.putBoolean(STATE_OPEN, open);
		outState.putString(STATE_PLUGIN_ID, plugin.getIdentifier());

		super.onSaveInstanceState(outState);
	}

	@SuppressLint("DefaultLocale")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_create_document, null, false);
		final Button createFile = (Button) view.findViewById(R.id.buttonCreateFile);
		final Dialog dialog = new Dialog(getActivity());

		final Activity activity = getActivity();

		// Set the dialog title
		if (dialog != null) {
			dialog.setTitle(getTitleName(plugin));
		}

		// A saved state overrides whatever setData stored, since a rebuilt fragment does not get
		// setData called again.
		if (savedInstanceState != null) {
			name = savedInstanceState.getString(STATE_NAME);
			deleteRecovery = savedInstanceState.getBoolean(STATE_DELETE_RECOVERY);
			data = savedInstanceState.getString(STATE_DATA);
			open = savedInstanceState.getBoolean(STATE_OPEN);
			plugin = ((EditorApplication)getActivity().getApplication()).
					getPluginById(savedInstanceState.getString(STATE_PLUGIN_ID));
		}

		final TextView documentName = (TextView) view.findViewById(R.id.textViewDocumentName);

		documentName.setText(getName());

		textName = (EditText) view.findViewById(R.id.formName);
		textName.setText(name);


		createFile.setText(getCreateButtonName());
		createFile.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("ShowToast")
			@Override
			public void onClick(View v) {
				// The typed text is trimmed at its first dot and checked. For base directory
				// /docs, text "thesis.tex" and first extension "tex", the target is
				// /docs/thesis/thesis.tex.
				final String[] extensions = plugin.getExtensions();
				final String text = textName.getText().toString();
				Matcher matcher = filePattern.matcher(text);
				if (matcher.matches()) {

					final String name = matcher.group(1);
					boolean exists = false;
					final File dir = new File(getDirectoryFile(), name);
					final File file = new File(dir, name + "." + extensions[0]);

					// An existing folder counts as a clash even if it holds no document file, so
					// the user is asked before anything in it is touched.
					if (dir.exists()) {
						exists = true;
					} else {
						dir.mkdirs();
						try {
							// createNewFile returns false when the file is already there, which is
							// handled the same as an existing file and leads to the overwrite
							// question.
							if (file.exists() || !file.createNewFile()) {
								exists = true;
							} else {
								if (createFile(file)) {
									dismiss();
								}

							}
						} catch (IOException e) {
							Toast.makeText(getActivity(), "IO Error!", Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}

					if (exists) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(activity.getString(R.string.is_already_exists, getType()));
						builder.setCancelable(true);
						builder.setPositiveButton(activity.getString(R.string.file_already_exists_yes),
								new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int buttonId) {
								// Overwriting removes the whole folder with everything in it and
								// recreates it empty; the file itself is not created here but left
								// to the listener.
								deleteFile(dir);
								dir.mkdirs();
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


		dialog.setContentView(view);
		return dialog;
	}

	/**
	 * Deletes depth first, since File.delete removes a directory only when it is already empty.
	 */
	private void deleteFile(File dir) {
		if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			for (File file : files) {
				deleteFile(file);
			}
		}

		dir.delete();
	}

	/**
	 * Reports the file to the listener when one is attached and shows an error toast if saving
	 * fails, then returns true in every case, so callers always dismiss the dialog.
	 */
	private boolean createFile(File file) {

		if (onFileCreatedListener != null) {
			if (!save(file)) {
				Toast.makeText(getActivity(), "IO Error!", Toast.LENGTH_SHORT).show();
			}
		}

		return true;
	}

	/**
	 * Subclasses override this to change the last flag; here it reports a plain document with the
	 * template flag set to false.
	 */
	protected boolean save(File file) {
		return onFileCreatedListener.fileCreated(plugin, file, data, deleteRecovery, open, false);
	}

	@Override
	public void onAttach(org.holoeverywhere.app.Activity activity) {
		super.onAttach(activity);
		try {
			onFileCreatedListener = (OnDocumentCreatedListener) activity;
		} catch (ClassCastException e) {
			// not interested in such
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		onFileCreatedListener = null;
	}

	/**
	 * The plugin argument is not used here but is passed so overrides can tailor the title.
	 */
	protected String getTitleName(EditorPlugin plugin) {
		return getActivity().getString(R.string.dialog_create_document_title);
	}

	protected String getName() {
		return getActivity().getString(R.string.dialog_create_document_description_file);
	}

	protected String getCreateButtonName() {
		return getActivity().getString(R.string.dialog_create_document_button);
	}

	protected String getType() {
		return getActivity().getString(R.string.dialog_create_document_type);
	}

	/**
	 * Base directory for new document folders, read from the default shared preferences on every
	 * call so a changed setting applies at once.
	 */
	protected File getDirectoryFile() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		return new File(preferences.getString(EditorApplication.PREF_DEFAULT_DIRECTORY, ""));
	}
}
