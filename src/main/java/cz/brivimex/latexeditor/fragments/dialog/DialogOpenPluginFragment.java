/*
 * Non-cancellable confirmation dialog that asks whether to open a given plugin. The positive
 * button launches PluginActivity with the plugin, the data string and 1, and the negative button
 * dismisses the dialog. The plugin identifier and the data are saved in the instance state, and
 * after recreation the plugin is looked up again by that identifier. setData must run before the
 * first show, because onCreateDialog reads the plugin's name.
 */
package cz.brivimex.latexeditor.fragments.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import cz.brivimex.latexeditor.EditorApplication;
import cz.brivimex.latexeditor.R;
import cz.brivimex.latexeditor.activities.PluginActivity;
import cz.brivimex.latexeditor.library.interfaces.EditorPlugin;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

public class DialogOpenPluginFragment extends DialogFragment {

    /**
     * The key string differs from the constant's name; what matters is that saving and restoring
     * use the same constant.
     */
    public static final String STATE_PLUGIN_ID = "state_title";
    public static final String STATE_DATA = "state_data";

    EditorPlugin plugin;

    String data;

    /**
     * Set in the constructor, so the dialog can be left only through one of its two buttons.
     */
    public DialogOpenPluginFragment() {
        setCancelable(false);
    }

    public void setData(EditorPlugin plugin, String data) {
        this.plugin = plugin;
        this.data = data;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation the fields set by setData are gone, so the plugin is found again from
        // its saved identifier.
        if (savedInstanceState != null) {
            EditorApplication editorApplication = (EditorApplication) getActivity().getApplication();
            plugin = editorApplication.getPluginById(savedInstanceState.getString(STATE_PLUGIN_ID));
            data = savedInstanceState.getString(STATE_DATA);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        Activity activity = getActivity();
        builder.setMessage(activity.getString(R.string.dialog_open_plugin_message_open, plugin.getName()));
        builder.setPositiveButton(activity.getString(R.string.dialog_open_plugin_message_open_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PluginActivity.open(getSupportActivity(), plugin, data, 1);
            }
        });
        builder.setNegativeButton(activity.getString(R.string.dialog_open_plugin_message_open_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The plugin must be non-null here, since its identifier is what lets onCreateDialog find
        // it again.
        outState.putString(STATE_PLUGIN_ID, plugin.getIdentifier());
        outState.putString(STATE_DATA, data);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(org.holoeverywhere.app.Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
