// Stands in for HoloEverywhere's DialogFragment: a support DialogFragment with holo dialogs and the holo callback overloads.
package org.holoeverywhere.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.holoeverywhere.LayoutInflater;

public class DialogFragment extends android.support.v4.app.DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// This stub ignores the theme set with setStyle, unlike the support DialogFragment, which
		// builds new Dialog(getActivity(), getTheme()).
		return new Dialog(getActivity());
	}

	@Override
	public Dialog getDialog() {
		return (Dialog) super.getDialog();
	}

	@Override
	public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater instanceof LayoutInflater ? (LayoutInflater) inflater
				: LayoutInflater.from(inflater.getContext()), container, savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	@Override
	public void onAttach(android.app.Activity activity) {
		if (activity instanceof Activity)
			onAttach((Activity) activity);
		else
			super.onAttach(activity);
	}

	public void onAttach(Activity activity) {
		super.onAttach((android.app.Activity) activity);
	}

	public Activity getSupportActivity() {
		return (Activity) getActivity();
	}
}
