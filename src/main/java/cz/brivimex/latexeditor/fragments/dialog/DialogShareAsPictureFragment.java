/*
 * Shows a dialog that lets the user share one page of a PDF document as an image of a chosen size,
 * and passes the choices to the hosting activity through DialogShareAsInterface. The caller sets
 * the type, share intent text, source file, size and page with setData before the dialog is shown;
 * onCreateDialog builds the form from those fields, or from the Bundle after a recreation. The
 * width and height pickers can be locked to the starting aspect ratio, and the background box
 * appears only for types that support transparency. A single button sends everything to the
 * callback and closes the dialog, and the title and button text come from two protected methods
 * that a subclass can override.
 */
package cz.brivimex.latexeditor.fragments.dialog;

import android.os.Bundle;
import android.view.View;

import cz.brivimex.latexeditor.R;
import cz.brivimex.latexeditor.library.content.ImageType;

import java.io.File;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.NumberPicker;

/**
 * fragment zobrazující možnosti sdílení
 * zvolené stránky dokumentu jako obrázku
 */
public class DialogShareAsPictureFragment extends DialogFragment {

	/**
	 * Bundle keys for the state written in onSaveInstanceState and read back in onCreateDialog.
	 */
	public static final String STATE_IMAGE_TYPE_ID = "image_type_id";
	public static final String STATE_PDF_SOURCE = "pdf_source";
	public static final String STATE_PAGE = "page";
	public static final String STATE_TRANSPARENT = "transparent";
	public static final String STATE_IMAGE_WIDTH = "image_width";
	public static final String STATE_IMAGE_HEIGHT = "image_height";
	public static final String STATE_IMAGE_RATIO = "image_ratio";
	public static final String STATE_RATIO = "ratio";
	public static final String STATE_INTENT = "intent";

	private CheckBox			  checkBoxRatio;
	private CheckBox			  checkBoxBackground;
	private NumberPicker		  numberPickerWidth;
	private NumberPicker		  numberPickerHeight;
	private DialogShareAsInterface callback;
	private float				  ratio;
	private int				      page;
	private int				      width;
	private int				      height;
	private ImageType			  imageType;
	private File				  pdfSource;
	/**
	 * Kept only to be passed unchanged to the callback and saved across recreation.
	 */
	private String				  intent;

	public DialogShareAsPictureFragment() {
		// Empty constructor required for DialogFragment
		this.setCancelable(true);
	}

	/**
	 * Must be called before the dialog is first created; for example 800 by 400 stores a ratio of
	 * 2.0.
	 */
	public void setData(final ImageType type, final String intent, final File pdfSource, final int width, final int height, final int page){
		this.imageType = type;
		this.intent = intent;
		this.pdfSource = pdfSource;
		this.width = width;
		this.height = height;
		this.ratio = (float)width / (float)height;
		this.page = page;
	}

	/**
	 * Values restored from the Bundle replace the ones passed to setData, and the ratio lock and
	 * background default to checked.
	 */
	@Override public Dialog onCreateDialog(final Bundle savedInstanceState) {
		boolean transparent = true;
		boolean ratioBox = true;
		if ( savedInstanceState != null ) {
			if ( savedInstanceState.containsKey(DialogShareAsPictureFragment.STATE_IMAGE_TYPE_ID) ) {
				final int idImageType = savedInstanceState.getInt(DialogShareAsPictureFragment.STATE_IMAGE_TYPE_ID);
				// The type is restored from its enum ordinal, so the order of ImageType constants
				// must stay stable.
				this.imageType = ImageType.values()[idImageType];
			}
			this.pdfSource = new File(savedInstanceState.getString(DialogShareAsPictureFragment.STATE_PDF_SOURCE));
			this.width = savedInstanceState.getInt(DialogShareAsPictureFragment.STATE_IMAGE_WIDTH);
			this.height = savedInstanceState.getInt(DialogShareAsPictureFragment.STATE_IMAGE_HEIGHT);
			ratioBox = savedInstanceState.getBoolean(DialogShareAsPictureFragment.STATE_IMAGE_RATIO);
			this.ratio = savedInstanceState.getFloat(DialogShareAsPictureFragment.STATE_RATIO);
			this.intent = savedInstanceState.getString(DialogShareAsPictureFragment.STATE_INTENT);
			transparent = savedInstanceState.getBoolean(DialogShareAsPictureFragment.STATE_TRANSPARENT);
			this.page = savedInstanceState.getInt(DialogShareAsPictureFragment.STATE_PAGE);
		}

		final Dialog dialog = new Dialog(this.getActivity());
		dialog.setTitle(this.getTitle());
		dialog.setContentView(R.layout.dialog_share_as_picture);

		this.checkBoxRatio = (CheckBox) dialog.findViewById(R.id.checkBoxRatio);
		this.checkBoxBackground = (CheckBox) dialog.findViewById(R.id.checkBoxBackground);
		this.numberPickerWidth = (NumberPicker) dialog.findViewById(R.id.numberPickerWidth);
		this.numberPickerHeight = (NumberPicker) dialog.findViewById(R.id.numberPickerHeight);

		// Unlike the save dialog, the size controls are always shown, whatever the type, with a
		// range of 1 to 32766.
		this.numberPickerWidth.setMinValue(1);
		this.numberPickerWidth.setMaxValue(32766);
		this.numberPickerWidth.setValue(this.width);
		this.numberPickerHeight.setMinValue(1);
		this.numberPickerHeight.setMaxValue(32766);
		this.numberPickerHeight.setValue(this.height);
		this.checkBoxRatio.setChecked(ratioBox);
		// Hidden for types without transparency support, but the checked state is still passed to
		// the callback.
		this.checkBoxBackground.setVisibility(this.imageType.isTransparent() ? View.VISIBLE : View.GONE);
		this.checkBoxBackground.setChecked(transparent);

		this.numberPickerWidth.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
				// With the ratio locked, a new width sets the height to width divided by ratio,
				// truncated: at ratio 2.0 a width of 601 gives 300.
				if ( DialogShareAsPictureFragment.this.checkBoxRatio.isChecked() ) {
					DialogShareAsPictureFragment.this.numberPickerHeight.setValue((int) ( newVal / DialogShareAsPictureFragment.this.ratio ));
				}
			}
		});
		this.numberPickerHeight.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
				// The reverse: at ratio 2.0 a height of 300 sets the width to 600.
				if ( DialogShareAsPictureFragment.this.checkBoxRatio.isChecked() ) {
					DialogShareAsPictureFragment.this.numberPickerWidth.setValue((int)(newVal * DialogShareAsPictureFragment.this.ratio));
				}
			}
		});

		final Button button = (Button) dialog.findViewById(R.id.buttonCreateFile);
		// Text comes from getButtonText, so a subclass can relabel the button without rebuilding
		// the layout.
		button.setText(this.getButtonText());
		button.setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(final View v) {
				// Sends the picker values as they are at click time, then closes the dialog.
				DialogShareAsPictureFragment.this.callback.sharePicture(DialogShareAsPictureFragment.this.imageType, DialogShareAsPictureFragment.this.intent, DialogShareAsPictureFragment.this.pdfSource, DialogShareAsPictureFragment.this.numberPickerWidth.getValue(), DialogShareAsPictureFragment.this.numberPickerHeight.getValue(), DialogShareAsPictureFragment.this.checkBoxBackground.isChecked(), DialogShareAsPictureFragment.this.page);
				DialogShareAsPictureFragment.this.dismiss();
			}
		});
		return dialog;
	}

	/**
	 * Saves the current widget values rather than the ones given to setData, so the user's edits
	 * survive a recreation.
	 */
	@Override public void onSaveInstanceState(final Bundle outState) {
		if ( imageType != null ) {
			outState.putInt(DialogShareAsPictureFragment.STATE_IMAGE_TYPE_ID, imageType.ordinal());
		}
		outState.putString(DialogShareAsPictureFragment.STATE_PDF_SOURCE, pdfSource.getAbsolutePath());
		outState.putInt(DialogShareAsPictureFragment.STATE_IMAGE_WIDTH, numberPickerWidth.getValue());
		outState.putInt(DialogShareAsPictureFragment.STATE_IMAGE_HEIGHT, numberPickerHeight.getValue());
		outState.putBoolean(DialogShareAsPictureFragment.STATE_IMAGE_RATIO, checkBoxRatio.isChecked());
		outState.putFloat(DialogShareAsPictureFragment.STATE_RATIO, ratio);
		outState.putBoolean(DialogShareAsPictureFragment.STATE_TRANSPARENT, checkBoxBackground.isChecked());
		outState.putString(DialogShareAsPictureFragment.STATE_INTENT, this.intent);
		outState.putInt(DialogShareAsPictureFragment.STATE_PAGE, page);
		super.onSaveInstanceState(outState);
	}

	/**
	 * The callback is set only when the activity implements the interface.
	 */
	public void onAttach(final Activity activity) {
		if ( activity instanceof DialogShareAsInterface ) {
			this.callback = (DialogShareAsInterface) activity;
		}
		super.onAttach(activity);
	}

	@Override public void onDetach() {
		this.callback = null;
		super.onDetach();
	}

	/**
	 * Overridable hook for the dialog title, read once while the dialog is built.
	 */
	protected String getTitle() {
		return this.getActivity().getString(R.string.dialog_share_as_picture_title);
	}

	protected String getButtonText() {
		return this.getActivity().getString(R.string.dialog_share_as_picture_button);

	}

	public static interface DialogShareAsInterface {

		/**
		 * metoda vyvolaná callbackem této třídy, nasdílí obrázek tak, jak specifikuje uživatel
		 * @param imageType - typ obrazku, ktery se sdili
		 * @param intent - intent sdileni
		 * @param pdfSource - pdf soubor
		 * @param width - pozadovana sirka
		 * @param height - pozadovana vyska
		 * @param transparent - true pokud je pozadi pruhledne
		 * @param page - ktera stranka dokumentu
		 */
		public void sharePicture(ImageType imageType, String intent, File pdfSource, int width, int height, boolean transparent, int page);
	}
}
