// About dialog: the app's name and version, with a button that closes it.
package cz.brivimex.latexeditor.fragments.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import cz.brivimex.latexeditor.R;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

/**
 * Builds an alert whose title is the app name, whose message holds the version and whose only
 * button closes it.
 */
public class DialogAboutFragment extends DialogFragment {

	/**
	 * Fragments are recreated through a public no-argument constructor, so this one must stay.
	 */
	public DialogAboutFragment() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = getActivity();
		// Stays empty when the package lookup fails, and the dialog still shows with an empty
		// version.
		String version = "";
		try {
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.app_name));
		// The version is passed as the format argument of the dialog_about_version string.
		builder.setMessage(activity.getString(R.string.dialog_about_version, version));
		builder.setPositiveButton(activity.getString(R.string.dialog_about_close), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		});
		return builder.create();
	}
}
