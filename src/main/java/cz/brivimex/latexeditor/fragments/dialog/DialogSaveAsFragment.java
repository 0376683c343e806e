/*
 * Dialog that offers three ways to save a plugin's data: as a template, as a document or as a
 * file. Each choice is a menu item whose click listener calls the activity's saveDocumentAs with
 * the plugin, the matching SaveAsType and the data, then dismisses the dialog. A row click is
 * routed to that listener through the item stored in the row's view holder. The plugin identifier
 * and the data are saved in the instance state and restored by looking the plugin up by
 * identifier. The callback is taken from the activity on attach and cleared on detach.
 */
package cz.brivimex.latexeditor.fragments.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import cz.brivimex.latexeditor.EditorApplication;
import cz.brivimex.latexeditor.R;
import cz.brivimex.latexeditor.controls.MainMenuListView;
import cz.brivimex.latexeditor.library.interfaces.EditorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

public class DialogSaveAsFragment extends DialogFragment {

    /**
     * Keys for saving the plugin identifier and the data across recreation.
     */
    public static final String STATE_PLUGIN_ID = "plugin_id";
    public static final String STATE_DATA = "file_source";

    /**
     * Tells the callback which of the three menu entries was chosen.
     */
    public enum SaveAsType {
        Document,
        Template,
        File
    }

    private EditorPlugin plugin;
    private String data;   // file source

    /**
     * Set only when the activity implements the interface, and cleared in onDetach.
     */
    private DialogSaveAsDocumentInterface callback;
    private MainMenuListView mainMenu;
    private MainMenuListView.MainMenuAdapter mainMenuAdapter;

    public DialogSaveAsFragment() {
        setCancelable(true);
    }

    public void setData(EditorPlugin plugin, String data) {
        this.plugin = plugin;
        this.data = data;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation the plugin is found from its saved identifier, because the instance
        // from setData is gone.
        if (savedInstanceState != null) {
            data = savedInstanceState.getString(STATE_DATA);
            plugin = ((EditorApplication) getActivity().getApplication()).getPluginById(savedInstanceState.getString(STATE_PLUGIN_ID));
        }

        Activity activity = getActivity();

        Dialog dialog = new Dialog(getActivity());
        dialog.setTitle(activity.getString(R.string.dialog_save_as_title));
        dialog.setContentView(R.layout.dialog_save_as_document);

        // The list is looked up in the dialog's content view, so the view must be found after
        // setContentView.
        mainMenu = (MainMenuListView) dialog.findViewById(R.id.list_view_main_menu);
        List<MainMenuListView.MainMenuItem> list = new ArrayList<MainMenuListView.MainMenuItem>();

        // Entries are added in the order template, document, file, which is the order they appear
        // in the list.
        list.add(new MainMenuListView.MainMenuItem(
                activity.getString(R.string.dialog_save_as_template_name),
                activity.getString(R.string.dialog_save_as_template_description),
                R.drawable.ic_action_templates,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The callback runs before dismiss, so it gets the plugin and data while
                        // the dialog is still attached.
                        callback.saveDocumentAs(plugin, SaveAsType.Template, data);
                        DialogSaveAsFragment.this.dismiss();
                    }
                }));
        list.add(new MainMenuListView.MainMenuItem(
                        activity.getString(R.string.dialog_save_as_document_name),
                        activity.getString(R.string.dialog_save_as_document_description),
                        R.drawable.ic_action_my_documents,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                callback.saveDocumentAs(plugin, SaveAsType.Document, data);
                                DialogSaveAsFragment.this.dismiss();
                            }
                        }));
        list.add(new MainMenuListView.MainMenuItem(
                        activity.getString(R.string.dialog_save_as_file_name),
                        activity.getString(R.string.dialog_save_as_file_description),
                        R.drawable.ic_action_android,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                callback.saveDocumentAs(plugin, SaveAsType.File, data);
                                DialogSaveAsFragment.this.dismiss();
                            }
                        }));

        // The adapter receives the list built above, and each row it shows belongs to one of the
        // three items.
        mainMenuAdapter = new MainMenuListView.MainMenuAdapter(getActivity(), list);
        mainMenu.setAdapter(mainMenuAdapter);
        mainMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Reads the row's tag as a view holder, so the adapter must store one on each row
                // view it creates.
                MainMenuListView.MainMenuAdapter.ViewHolder holder = (MainMenuListView.MainMenuAdapter.ViewHolder) view.getTag();
                MainMenuListView.MainMenuItem item = holder.item;
                // Forwards the row tap to the item, which runs the click listener given when the
                // item was created.
                item.performClick(view);
            }
        });

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_DATA, data);
        // The plugin must be non-null here, since its identifier is what onCreateDialog uses to
        // restore it.
        outState.putString(STATE_PLUGIN_ID, plugin.getIdentifier());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(org.holoeverywhere.app.Activity activity) {
        if (activity instanceof DialogSaveAsDocumentInterface)
            callback = (DialogSaveAsDocumentInterface) activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Dropped on detach so the fragment holds no reference to an activity that has gone away.
        callback = null;
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public interface DialogSaveAsDocumentInterface {
        public void saveDocumentAs(EditorPlugin plugin, SaveAsType saveAs, String data);
    }

}
