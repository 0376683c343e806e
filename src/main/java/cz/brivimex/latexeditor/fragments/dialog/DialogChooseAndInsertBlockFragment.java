/*
 * A dialog that lists the plugin's blocks, each titled by its opening and closing markup, and
 * hands the tapped block to the host activity through DialogInsertChooseBlocksInterface. The
 * plugin sits in a static field set by setData before showing, while path and insert type are
 * instance fields saved to the bundle so they survive recreation. A non-null path selects the
 * four-argument insert with the restored type; otherwise the two-argument insert is called.
 */
package cz.brivimex.latexeditor.fragments.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import cz.brivimex.latexeditor.R;
import cz.brivimex.latexeditor.controls.MainMenuListView;
import cz.brivimex.latexeditor.library.interfaces.EditorPlugin;
import cz.brivimex.latexeditor.library.interfaces.FragmentPlugin;
import cz.brivimex.latexeditor.library.interfaces.PluginBlock;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

public class DialogChooseAndInsertBlockFragment extends DialogFragment {

	/**
	 * Static, so it outlives fragment recreation even though it is not saved to the bundle; it is
	 * shared by all instances, and the last setData wins.
	 */
	private static EditorPlugin plugin;
	private DialogInsertChooseBlocksInterface callback;
	private MainMenuListView mainMenu;
	private MainMenuListView.MainMenuAdapter mainMenuAdapter;
	
	private int type;
	private String path;
	
	public final static String STATE_TYPE = "state_type";
	public final static String STATE_PATH = "state_path";
	
	public interface DialogInsertChooseBlocksInterface{
		void insert(final EditorPlugin plugin,final PluginBlock block,String path, FragmentPlugin.InsertType insertType);
		void insert(final EditorPlugin plugin,final PluginBlock block);
	}

	public DialogChooseAndInsertBlockFragment(){
		setCancelable(true);
	}

	public void setData(EditorPlugin selectableEditorPlugin) {
		plugin = selectableEditorPlugin;
	}

	public void setData(EditorPlugin selectableEditorPlugin,
						String path,FragmentPlugin.InsertType type) {
		plugin = selectableEditorPlugin;
		this.path = path;
		// Stored as the enum ordinal so it fits in the bundle as an int, and turned back with
		// InsertType.values()[type] on click.
		this.type = type.ordinal();
	}
	
	 @Override
	public void onSaveInstanceState(Bundle state) {
		 state.putInt(STATE_TYPE, type);
		 state.putString(STATE_PATH, path);
		 super.onSaveInstanceState(state);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Each value is restored only if its key is present, so values set earlier through setData
		// stay otherwise.
		if (savedInstanceState != null){
			if (savedInstanceState.containsKey(STATE_TYPE)){
				type = savedInstanceState.getInt(STATE_TYPE);
			}
			if (savedInstanceState.containsKey(STATE_PATH)){
				path = savedInstanceState.getString(STATE_PATH);
			}
		}
		
		final Dialog dialog = new Dialog(getActivity());
		dialog.setTitle(getActivity().getString(
				R.string.dialog_choose_and_insert_block_title));
		// The list comes from this layout by the id list_view_main_menu.
		dialog.setContentView(R.layout.dialog_save_as_document);

		mainMenu = (MainMenuListView) dialog
				.findViewById(R.id.list_view_main_menu);

		List<MainMenuListView.MainMenuItem> menuItems = new ArrayList<MainMenuListView.MainMenuItem>();

		final List<PluginBlock> pluginBlocks = plugin.getPluginBlocks();

		for (final PluginBlock pluginBlock : pluginBlocks) {
			String title;
			// A begin/end block named itemize is titled "\begin{itemize} \end{itemize}". Different
			// start and end elements are joined by a space. A single shared element with text x is
			// shown as "x x".
			if (pluginBlock.isBeginEndBlock())
			{
				title = "\\begin{"+pluginBlock.getName()+"} \\end{"+pluginBlock.getName()+"}";
			}
			else if (pluginBlock.isStartEndDifferent())
			{
				title = pluginBlock.getStartElement().toString() + " "
						+ pluginBlock.getEndElement().toString();
			}
			else
			{
				title = pluginBlock.getStartEndElement().toString();
				title = title + " " + title;
			}
			menuItems.add(new MainMenuListView.MainMenuItem(title, "", -1, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// If the activity does not implement the interface, callback is null and the
					// tap only dismisses the dialog.
					if (callback != null)
					{
						if (path != null)
							callback.insert(plugin, pluginBlock, path, FragmentPlugin.InsertType.values()[type]);
						else
							callback.insert(plugin, pluginBlock);
					}
					dismiss();
				}
			}));
		}

		mainMenuAdapter = new MainMenuListView.MainMenuAdapter(getActivity(), menuItems);

		mainMenu.setAdapter(mainMenuAdapter);
		// A row tap reads the ViewHolder that the adapter stores as the row tag and forwards it to
		// the item's performClick, which runs the listener built above.
		mainMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> adapterView,
										final View view, final int i, final long l) {
							final MainMenuListView.MainMenuAdapter.ViewHolder viewHolder = (MainMenuListView.MainMenuAdapter.ViewHolder) view
									.getTag();
					MainMenuListView.MainMenuItem item = viewHolder.item;
							item.performClick(view);
						}
					});
		return dialog;
	}
	

	@Override
	public void onAttach(Activity activity){
		// Only an activity that implements the interface gets callbacks; onDetach clears the
		// reference again.
		if (activity instanceof DialogInsertChooseBlocksInterface)
			callback = (DialogInsertChooseBlocksInterface)activity;
		super.onAttach(activity);
	}
	
	@Override
	public void onDetach(){
		callback = null;
		super.onDetach();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}
}
