/*
 * Shows a modal browser over external storage that lets the user pick a file or a folder and
 * reports the result through FileSelectListener. The adapter lists entries from the public storage
 * root, with the starting folder preselected. Each tapped row runs its own onClick with this
 * dialog as the OpenableDetails target, and the dialog's setValues or openDetails callback then
 * updates selectedFile and the path label. The positive button passes the current selection to the
 * listener.
 */
package cz.brivimex.latexeditor;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;

import cz.brivimex.latexeditor.adapters.FileSystemListAdapter;
import cz.brivimex.latexeditor.content.DirectoryItem;
import cz.brivimex.latexeditor.content.FileDirectory;
import cz.brivimex.latexeditor.content.FileFile;
import cz.brivimex.latexeditor.content.FileItem;
import cz.brivimex.latexeditor.content.FileUp;
import cz.brivimex.latexeditor.content.OpenableDetails;
import cz.brivimex.latexeditor.library.interfaces.EditorPlugin;

import java.io.File;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

public class FileDialog extends AlertDialog implements DialogInterface.OnClickListener,
		OpenableDetails {
	private final FileSystemListAdapter adapter;
	private final TextView textViewFile;
	private FileSelectListener listenerFile;
	private File selectedFile;
	private int resourceDir = R.layout.item_directory;
	private int resourceUpDir = R.layout.item_levelup;

	public interface FileSelectListener {
		void onFileSelected(File file);
	}

	/**
	 * Allows both files and folders to be picked.
	 */
	public FileDialog(Context context, FileSelectListener listener, String init_dir) {
		this(context, listener, init_dir, false);
	}

	public FileDialog(Context context, FileSelectListener listener, String init_dir, final boolean onlyDirs) {
		super(context, true, null);

		this.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				FileDialog.this.dismiss();
			}
		});

		// Until the user taps an entry, the selection is the starting folder itself.
		selectedFile = new File(init_dir);
		listenerFile = listener;

		FileDirectory root = new FileDirectory(
				Environment.getExternalStoragePublicDirectory(""),
				resourceDir);
		FileDirectory selected = new FileDirectory(selectedFile, resourceDir);

		adapter = new FileSystemListAdapter(context, root, selected,
				new FileItem.FileFactory() {

					public FileFile fileFactory(File file) {
						// In folder-only mode the factory returns null for plain files, so only
						// folders become entries.
						return onlyDirs ? (file.isDirectory() ? new FileDirectory(file, resourceDir) : null)
										: (file.isDirectory() ? new FileDirectory(file, resourceDir) : new FileFile(file, resourceDir));
					}

					public FileUp getUp() {
						return new FileUp(this, resourceUpDir);
					}
				});

		setButton(DialogInterface.BUTTON_NEGATIVE,
				context.getResources().getString(R.string.action_cancel), this);
		setButton(DialogInterface.BUTTON_POSITIVE,
				context.getResources().getString(R.string.action_select), this);

		View rootLayout = LayoutInflater.from(context).inflate(
				R.layout.file_dialog, null);
		textViewFile = (TextView) rootLayout.findViewById(R.id.current_file);
		ListView list = (ListView) rootLayout.findViewById(R.id.file_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FileItem option = adapter.getItem(position);
				if (option != null)
					option.onClick(FileDialog.this);
			}
		});

		refreshText();
		setView(rootLayout);
	}

	private void refreshText() {
		textViewFile.setText(selectedFile.getAbsolutePath());
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_NEGATIVE:
			this.dismiss();
			break;
		default:
			// Every button other than cancel reports the selection, which may still be the
			// unchanged starting folder.
			if (listenerFile != null)
				listenerFile.onFileSelected(selectedFile);
			this.dismiss();
			break;
		}
	}

	@Override
	public void show() {
		super.show();
	}

	@Override
	public void setValues(DirectoryItem item) {
		// The selection moves only when the adapter accepts the folder, so the label never shows a
		// folder the list did not open.
		if (adapter.setValues(item)) {
			selectedFile = new File(item.getContent());
			refreshText();
		}
	}

	@Override
	public void openDetails(FileItem fileItem, EditorPlugin plugin) {
		selectedFile = new File(fileItem.getContent());
		refreshText();
	}
}
