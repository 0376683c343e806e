/*
 * Offers to reopen or delete documents left in the recovery folder. open lists the non-folder
 * entries of that folder and shows the dialog only when there is at least one. Tapping a row runs
 * the item's onClick, and opening it leads to openDetails, which launches the item in its plugin's
 * activity. The static closed flag is set on every dismissal, so the dialog appears at most once
 * per process.
 */
package cz.brivimex.latexeditor;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import cz.brivimex.latexeditor.activities.PluginActivity;
import cz.brivimex.latexeditor.adapters.DeviceFileFactory;
import cz.brivimex.latexeditor.adapters.RowListAdapter;
import cz.brivimex.latexeditor.content.DirectoryItem;
import cz.brivimex.latexeditor.content.FileItem;
import cz.brivimex.latexeditor.content.OpenableDetails;
import cz.brivimex.latexeditor.library.interfaces.EditorPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.ListView;

public class RecoveryListDialog extends AlertDialog.Builder implements
		OpenableDetails {
	/**
	 * Static, so once any instance is dismissed, later calls to open do nothing until the process
	 * restarts.
	 */
	public static boolean closed = false;
	private Activity activity;
	private List<FileItem> items;
	private AlertDialog dialog;

	public RecoveryListDialog(Activity context, List<FileItem> items) {
		super(context);
		activity = context;
		this.items = items;
		this.setTitle(context
				.getString(R.string.recovery_list_dialog_files_to_recover));
		this.setPositiveButton(
				context.getString(R.string.recovery_list_dialog_remove_all),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deletes the recovery folder recursively and then recreates it empty, so
						// later saves into it still work.
						File recovery = EditorApplication
								.getDocumentsRecoveryFiles();
						deleteFile(recovery);
						recovery.mkdirs();
						dialog.dismiss();
					}
				});
	}

	public static void open(Activity activity) {
		if (!RecoveryListDialog.closed) {
			List<FileItem> items = new ArrayList<FileItem>();
			File recovery = EditorApplication.getDocumentsRecoveryFiles();
			DeviceFileFactory factory = new DeviceFileFactory(
					R.layout.item_directory, R.layout.item_levelup, true);
			// Plugins are passed in so that each recovery file can be linked to the plugin that
			// opens it.
			factory.setPlugins(((EditorApplication) activity.getApplication())
					.getPlugins(null, null));
			for (File file : recovery.listFiles()) {
				FileItem i = factory.fileFactory(file);
				if (!i.isDirectory())
					items.add(i);
			}
			if (items.size() > 0) {
				AlertDialog dialog = new RecoveryListDialog(activity, items)
						.create();
				dialog.show();
			}
		}
	}

	/**
	 * Deletes children before their parent, because File.delete does not remove a folder that
	 * still has contents.
	 */
	private void deleteFile(File file) {
		if (file.isDirectory()) {
			File[] subfiles = file.listFiles();
			for (File subfile : subfiles)
				deleteFile(subfile);
		}
		file.delete();
	}

	@Override
	public AlertDialog create() {
		// The list is attached here rather than in the constructor because it needs the created
		// dialog and its dismiss listener.
		dialog = super.create();

		ListView list = new ListView(getContext());
		dialog.setView(list);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				RecoveryListDialog.closed = true;
			}
		});
		final RowListAdapter<FileItem> adapter = new RowListAdapter<FileItem>(
				getContext(), items);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FileItem option = adapter.getItem(position);
				option.onClick(RecoveryListDialog.this);
				// Every row tap closes the dialog, which also sets closed.
				dialog.dismiss();
			}
		});
		return dialog;
	}

	@Override
	public void openDetails(FileItem item, EditorPlugin plugin) {
		// Files with no matching plugin are left untouched.
		if (plugin != null) {
			PluginActivity.open(activity, plugin, new File(item.getContent()),
					true);
		}
	}

	@Override
	public void setValues(DirectoryItem item) {
	}
}
