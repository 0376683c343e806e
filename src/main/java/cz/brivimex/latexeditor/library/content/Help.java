package cz.brivimex.latexeditor.library.content;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;

/**
 * Helpers for opening fragments.
 */
public class Help {

	/**
	 * Shows a fragment as a dialog, or puts it into the container in place of what is there. The
	 * fragment is tagged with its class name; one already in the manager under that tag (e.g.
	 * restored with a recreated activity) is returned instead of adding a second copy, and the
	 * arguments are then not used. The transaction is committed, not executed at once, so the
	 * caller can still set up the returned fragment before its views are created.
	 */
	public static <T extends Fragment> T open(FragmentManager fragmentManager, Class<T> cls, Bundle args,
			boolean asDialog, int containerId) {
		String tag = cls.getName();
		Fragment existing = fragmentManager.findFragmentByTag(tag);
		if (cls.isInstance(existing)) {
			return cls.cast(existing);
		}
		T fragment = newInstance(cls);
		fragment.setArguments(args);
		if (asDialog) {
			((DialogFragment) fragment).show(fragmentManager, tag);
		} else {
			fragmentManager.beginTransaction().replace(containerId, fragment, tag).commit();
		}
		return fragment;
	}

	/**
	 * A new fragment for a pager page.
	 */
	public static <T extends Fragment> T getFragment(FragmentManager fragmentManager, Context context, Class<T> cls) {
		return newInstance(cls);
	}

	/**
	 * A view id that clashes with no resource id.
	 */
	public static int generateViewId() {
		return ViewCompat.generateViewId();
	}

	private static <T extends Fragment> T newInstance(Class<T> cls) {
		try {
			return cls.newInstance();
		} catch (InstantiationException e) {
			throw new Fragment.InstantiationException("Unable to instantiate fragment " + cls.getName(), e);
		} catch (IllegalAccessException e) {
			throw new Fragment.InstantiationException("Unable to instantiate fragment " + cls.getName(), e);
		}
	}
}
