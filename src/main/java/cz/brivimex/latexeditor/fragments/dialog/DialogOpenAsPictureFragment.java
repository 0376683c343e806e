/*
 * Reuses the share-as-picture dialog and only replaces its title and button label with the
 * open-as-picture strings.
 */
package cz.brivimex.latexeditor.fragments.dialog;

import cz.brivimex.latexeditor.R;

public class DialogOpenAsPictureFragment extends DialogShareAsPictureFragment {

    @Override
    protected String getTitle() {
        return getActivity().getString(R.string.dialog_open_as_picture_title);
    }

    @Override
    protected String getButtonText() {
        return getActivity().getString(R.string.dialog_open_as_picture_button);
    }
}
