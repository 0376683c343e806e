/*
 * Shows a menu of what can be inserted and passes the chosen action to the host activity through
 * DialogInsertInterface, then closes. The choices are a new document of each other plugin's type,
 * an existing document, or a device file. setData stores the current plugin, which the menu leaves
 * out. Each menu item carries its own click listener. The list's item listener finds the tapped
 * row's item and triggers it.
 */
package cz.brivimex.latexeditor.fragments.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import cz.brivimex.latexeditor.EditorApplication;
import cz.brivimex.latexeditor.R;
import cz.brivimex.latexeditor.controls.MainMenuListView;
import cz.brivimex.latexeditor.library.interfaces.EditorPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

public class DialogInsertElementFragment extends DialogFragment {
	public interface DialogInsertInterface {
		public void insertDocument();
		public void insertFile();
		public void insert(EditorPlugin plugin);
	}
	
	public DialogInsertElementFragment() {
		setCancelable(true);
	}

	/**
	 * Static, so every instance shares it and it stays set after the fragment is recreated, as
	 * long as the class stays loaded; the last setData call wins.
	 */
	static private EditorPlugin plugin;
	
	public void setData(EditorPlugin plugin) {
		DialogInsertElementFragment.plugin = plugin;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Context context = this.getActivity();
		
		Dialog dialog = new Dialog(getActivity());
		dialog.setTitle(context.getString(R.string.dialog_insert_element_title));
		dialog.setContentView(R.layout.dialog_save_as_document);

		MainMenuListView listView = (MainMenuListView) dialog.findViewById(R.id.list_view_main_menu);

		List<MainMenuListView.MainMenuItem> menuItems = new ArrayList<MainMenuListView.MainMenuItem>();

		EditorApplication application = (EditorApplication)this.getActivity().getApplication();
		Collection<EditorPlugin> plugins = application.getPlugins();
		for (final EditorPlugin plugin : plugins) {
			// Compared by identity; if setData was never called the field is null, nothing
			// matches, and every plugin gets an entry.
			if (plugin == DialogInsertElementFragment.plugin) continue;
			
			// The entry's name fills the document name, in lower case, into a string resource.
			menuItems.add(new MainMenuListView.MainMenuItem(
				context.getString(R.string.dialog_insert_element_new_document_name, plugin.getDocumentName().toLowerCase()),
				context.getString(R.string.dialog_insert_element_new_document_description),
				plugin.getDocumentIcon(),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Refers to the loop's final plugin variable, so each entry inserts its
						// own plugin type.
						if (callback != null) callback.insert(plugin);
						dismiss();
					}
				}
			));
		}

		// The fixed entries are added after the plugin loop, so they always come last in the menu.
		menuItems.add(new MainMenuListView.MainMenuItem(
			context.getString(R.string.dialog_insert_element_document_new),
			context.getString(R.string.dialog_insert_element_document_description),
			R.drawable.ic_action_my_documents,
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (callback != null) callback.insertDocument();
					dismiss();
				}
			}
		));
		
		menuItems.add(new MainMenuListView.MainMenuItem(
			context.getString(R.string.dialog_insert_element_file_name),
			context.getString(R.string.dialog_insert_element_file_description),
			R.drawable.ic_action_android,
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (callback != null) callback.insertFile();
					dismiss();
				}
			}
		));

		MainMenuListView.MainMenuAdapter adapter = new MainMenuListView.MainMenuAdapter(getActivity(), menuItems);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View item, int position, long id) {
				// The row's tag is read as the adapter's ViewHolder to reach the menu item behind
				// the tapped row.
				MainMenuListView.MainMenuItem mainMenuItem = ((MainMenuListView.MainMenuAdapter.ViewHolder)item.getTag()).item;
				mainMenuItem.performClick(item);
			}
		});

		return dialog;
	}
	
	private DialogInsertInterface callback;
	
	@Override
	public void onAttach(org.holoeverywhere.app.Activity activity) {
		// Without this interface the callback stays null, and each entry only closes the dialog.
		if (activity instanceof DialogInsertInterface) {
			callback = (DialogInsertInterface)activity;
		}
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		// Clearing the reference on detach stops entries from calling an activity that has gone
		// away.
		callback = null;
		super.onDetach();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
}
