package cz.brivimex.latexeditor.library.abstracts;

import cz.brivimex.latexeditor.library.interfaces.FragmentPlugin;

import org.holoeverywhere.app.Fragment;

/**
 * Base of the fragment in which a plugin edits its document.
 */
public abstract class AbstractPluginFragment extends Fragment implements FragmentPlugin {
	public AbstractPluginFragment() {
	}
}
