/*
 * Wraps a non-cancellable ProgressDialog whose title and message are set before it is shown and
 * kept across recreation through the saved state. On attach it hands itself to an activity that
 * implements DialogProgressInterface, so that activity can keep a reference to the dialog.
 */
package cz.brivimex.latexeditor.fragments.dialog;

import android.os.Bundle;
import android.view.View;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.app.ProgressDialog;

public class DialogProgressFragment extends DialogFragment {

    public static final String STATE_TITLE = "state_title";
    public static final String STATE_MSG = "state_msg";
    private String title;

    private String message;

    /**
     * Empty defaults give the progress dialog strings to show even when setTitleAndMessage is
     * never called.
     */
    public DialogProgressFragment() {
        title = "";
        message = "";
        setCancelable(false);
    }

    /**
     * The values are read only in onCreateDialog, so calling this after the dialog exists does not
     * change the text on screen.
     */
    public void setTitleAndMessage(String title, String msg) {
        this.title = title;
        this.message = msg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved values replace the defaults when the fragment is recreated.
        if (savedInstanceState != null) {
            message = savedInstanceState.getString(STATE_MSG);
            title = savedInstanceState.getString(STATE_TITLE);
        }

        return ProgressDialog.show(getActivity(), title, message);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_MSG, message);
        outState.putString(STATE_TITLE, title);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        // Activities that do not implement the interface get no reference to this fragment.
        if (activity instanceof DialogProgressInterface)
            ((DialogProgressInterface) activity).setDialogProgress(this);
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

    public static interface DialogProgressInterface {
        public void setDialogProgress(DialogProgressFragment fragment);
    }
}
