/*
 * A dialog with a number picker for choosing a page from 1 to pageCount. It returns the choice to
 * the activity through DialogChoosePageInterface, together with the intent string and image type
 * given in setData. Type, count, current choice and intent are saved to the bundle and restored in
 * onCreateDialog, so setData is needed only before the first show.
 */
package cz.brivimex.latexeditor.fragments.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import cz.brivimex.latexeditor.R;
import cz.brivimex.latexeditor.library.content.ImageType;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.NumberPicker;

public class DialogChoosePageFragment extends DialogFragment{

	private DialogChoosePageInterface listener;
	
	private int type;
	private int pageCount;
	/**
	 * One-based like the picker: reset to 1 by setData and updated on every picker change.
	 */
	private int chosePage;
	private String intent;
	
	public interface DialogChoosePageInterface{
		void pageChosen(int value, String intent, ImageType type);
	}
	
	public final static String STATE_CHOSEN_VALUE = "state_chosen_value";
	public final static String STATE_PAGE_COUNT = "state_page_count";
	public final static String STATE_TYPE = "state_type";
	public final static String STATE_INTENT = "intent";
	
	public DialogChoosePageFragment(){
		
	}
	
	@Override
	public void onAttach(Activity activity){
		if (activity instanceof DialogChoosePageInterface)
			listener = (DialogChoosePageInterface)activity;
		super.onAttach(activity);
	}
	
	public void setData( ImageType type, String intent, int pageCount )
	{
		// Kept as the ordinal so it can be saved as an int, and mapped back with
		// ImageType.values()[type].
		this.type = type.ordinal();
		this.pageCount = pageCount;
		chosePage = 1;
		this.intent = intent;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(STATE_TYPE, type);
		outState.putInt(STATE_PAGE_COUNT, pageCount);
		outState.putInt(STATE_CHOSEN_VALUE, chosePage);
		outState.putString(STATE_INTENT, intent);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null)
		{
			type = savedInstanceState.getInt(STATE_TYPE);
			pageCount = savedInstanceState.getInt(STATE_PAGE_COUNT);
			chosePage = savedInstanceState.getInt(STATE_CHOSEN_VALUE);
			intent = savedInstanceState.getString(STATE_INTENT);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getActivity().getString(R.string.dialog_choose_page_title));

		View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_choose_page, null);

		builder.setView(layout);
		
		final Button button = (Button)layout.findViewById(R.id.button_ok);
		final NumberPicker pagePicker = (NumberPicker)layout.findViewById(R.id.page);
		pagePicker.setMinValue(1);
		pagePicker.setMaxValue(pageCount);
		// Restoring chosePage here keeps the user's pick across recreation, since
		// onSaveInstanceState stores it.
		pagePicker.setValue(chosePage);
		pagePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				chosePage = newVal;				
			}
		});
		
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.pageChosen(chosePage-1,intent, ImageType.values()[type]);
				dismiss();
			}
		});
		return builder.create();
		
	}
	
}
