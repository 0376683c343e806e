/*
 * Reuses the document creation dialog for templates. New template folders go under the
 * application's template directory, and the listener is told the file is a template. The title,
 * description, button and type texts come from template strings.
 */
package cz.brivimex.latexeditor.fragments.dialog;

import cz.brivimex.latexeditor.EditorApplication;
import cz.brivimex.latexeditor.R;
import cz.brivimex.latexeditor.library.interfaces.EditorPlugin;

import java.io.File;

public class DialogCreateTemplateFragment extends DialogCreateDocumentFragment {

    @Override
    protected File getDirectoryFile() {
        // Replaces the preference-based base directory, so the folder clash check and overwrite
        // deletion act inside the template directory.
        return EditorApplication.getDocumentsTemplateFiles();
    }

    @Override
    protected boolean save(File file) {
        // Same call as the parent save, but with the template flag set to true.
        return onFileCreatedListener.fileCreated(plugin, file, data, deleteRecovery, open, true);
    }

    @Override
    protected String getTitleName(EditorPlugin plugin) {
        return getActivity().getString(R.string.dialog_create_template_title);
    }

    @Override
    protected String getName() {
        return getActivity().getString(R.string.dialog_create_template_description_file);
    }

    @Override
    protected String getCreateButtonName() {
        return getActivity().getString(R.string.dialog_create_template_button);
    }

    @Override
    protected String getType() {
        return getActivity().getString(R.string.dialog_create_template_type);
    }
}
