/*
 * Lets the user browse the app's documents folder, pick a file and an insert mode (plain, include
 * or input), then passes the file, the mode and the plugin to the host activity. onCreateDialog
 * builds a file list with FileSystemListAdapter and DeviceFileFactory. Tapping a row hands this
 * fragment to the row as OpenableDetails, whose two callbacks either show a folder (setValues) or
 * choose a file (openDetails). The folder being shown is kept in lastDirectory and saved across
 * recreation. The host callback is set only when the activity implements
 * DialogInsertDocumentInterface, and it is cleared on detach.
 */
package cz.brivimex.latexeditor.fragments.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioGroup;

import cz.brivimex.latexeditor.EditorApplication;
import cz.brivimex.latexeditor.R;
import cz.brivimex.latexeditor.adapters.DeviceFileFactory;
import cz.brivimex.latexeditor.adapters.FileSystemListAdapter;
import cz.brivimex.latexeditor.content.DirectoryItem;
import cz.brivimex.latexeditor.content.FileDirectory;
import cz.brivimex.latexeditor.content.FileItem;
import cz.brivimex.latexeditor.content.OpenableDetails;
import cz.brivimex.latexeditor.library.interfaces.EditorPlugin;
import cz.brivimex.latexeditor.library.interfaces.FragmentPlugin;

import java.io.File;
import java.util.Collection;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.widget.ListView;

public class DialogInsertAsDocumentFragment extends DialogFragment implements OpenableDetails {
	public static final String STATE_DIRECTORY = "state_directory";
	
	private String lastDirectory = null;
	
	/**
	 * Callback for inserting a chosen file into the document
	 */
	public static interface DialogInsertDocumentInterface {
		public void insert(EditorPlugin plugin, File file, FragmentPlugin.InsertType itype);
	};

	FileSystemListAdapter adapter;
	private RadioGroup radioGroup;

	public DialogInsertAsDocumentFragment() {
		setCancelable(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// onSaveInstanceState stores lastDirectory even when it is still null, so the key can
		// exist with a null value; in that case the browser falls back to the root folder below.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_DIRECTORY))
			lastDirectory = savedInstanceState.getString(STATE_DIRECTORY);
		
		Dialog dialog = new Dialog(getActivity());
		dialog.setTitle(getActivity().getString(R.string.dialog_insert_as_document_title));
		dialog.setContentView(R.layout.dialog_insert_as);

		ListView listView = (ListView) dialog.findViewById(R.id.list_view);
		
		radioGroup = (RadioGroup)dialog.findViewById(R.id.radio_group);
		// Plain is preselected, so a choice made without touching the radio buttons inserts as
		// plain.
		radioGroup.check(R.id.radio_plain);

		DeviceFileFactory fileFactory = new DeviceFileFactory(resourceDir, resourceUpDir, true);
		Collection<EditorPlugin> plugins = ((EditorApplication)getActivity().getApplication())
				.getPlugins(null, null);
		fileFactory.setPlugins(plugins);
		fileFactory.setHideHidden(true);
		
		// The local lastDirectory shadows the field of the same name: it is the FileDirectory to
		// open first, either the documents root or the saved path.
		FileDirectory rootDirectory = new FileDirectory(EditorApplication.getDocumentsFiles(), resourceDir);
		FileDirectory lastDirectory = this.lastDirectory == null ? rootDirectory : new FileDirectory(
				new File(this.lastDirectory), resourceDir);
		adapter = new FileSystemListAdapter(getActivity(), rootDirectory, lastDirectory, fileFactory);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FileItem row = adapter.getItem(position);
				// Each row handles its own tap and reports back through this fragment's setValues
				// or openDetails.
				row.onClick(DialogInsertAsDocumentFragment.this);
			}
		});

		return dialog;
	}
	
	private DialogInsertDocumentInterface callback;

	@Override
	public void onAttach(Activity activity) {
		// If the activity does not implement the interface, the callback stays null; a picked file
		// is then dropped, but the dialog still closes.
		if (activity instanceof DialogInsertDocumentInterface) {
			callback = (DialogInsertDocumentInterface)activity;
		}
		super.onAttach(activity);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(STATE_DIRECTORY, lastDirectory);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDetach() {
		callback = null;
		super.onDetach();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * These layout ids are set at construction, before onCreateDialog runs, so they are ready even
	 * though they are declared below it.
	 */
	private int resourceDir = R.layout.item_directory;
	private int resourceUpDir = R.layout.item_levelup;

	@Override
	public void openDetails(FileItem fileItem, EditorPlugin plugin) {
		if (callback != null) {
			// Plain also covers the case where the checked id matches none of the three buttons.
			FragmentPlugin.InsertType itype = FragmentPlugin.InsertType.Plain;
			switch (radioGroup.getCheckedRadioButtonId()) {
				case R.id.radio_plain:
					itype = FragmentPlugin.InsertType.Plain;
					break;
				case R.id.radio_include:
					itype = FragmentPlugin.InsertType.Include;
					break;
				case R.id.radio_input:
					itype = FragmentPlugin.InsertType.Input;
					break;
			}
			// The file's path comes from the row's content string.
			callback.insert(plugin, new File(fileItem.getContent()), itype);
		}
		dismiss();
	}

    @Override
    public void setValues(DirectoryItem folder) {
    	adapter.setValues(folder);
    	// Records the shown folder's path so that a recreated dialog reopens in the same folder.
    	lastDirectory = folder.getContent();
    }
	
}
