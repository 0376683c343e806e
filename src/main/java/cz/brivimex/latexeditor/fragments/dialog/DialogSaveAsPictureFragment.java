/*
 * Shows a dialog that lets the user save one page of a PDF document as an image file, and hands
 * the chosen settings to the hosting activity through DialogSaveAsPictureInterface. The caller
 * fills in the source, type, size and page with setData before the dialog is first shown;
 * onCreateDialog builds the form from those fields, or from the Bundle after a recreation. The
 * width and height pickers can be locked to the starting aspect ratio, and the target folder can
 * be picked with a FileDialog. On confirm the file name gets a default extension, an existing file
 * is overwritten only after a yes/no prompt, and the callback receives the final File. The folder
 * in use is stored in the default SharedPreferences on detach and offered again the next time.
 */
package cz.brivimex.latexeditor.fragments.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;

import cz.brivimex.latexeditor.EditorApplication;
import cz.brivimex.latexeditor.FileDialog;
import cz.brivimex.latexeditor.R;
import cz.brivimex.latexeditor.library.content.ImageType;

import java.io.File;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.NumberPicker;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

/* fragment zobrazující možnosti uložení
 * zvolené stránky dokumentu jako obrázku
 */
public class DialogSaveAsPictureFragment extends DialogFragment {

	/**
	 * Bundle keys for the state written in onSaveInstanceState and read back in onCreateDialog
	 * when the fragment is recreated.
	 */
	public static final String 	STATE_IMAGE_TYPE_ID					= "image_type_id";
	public static final String 	STATE_PDF_SOURCE	                = "pdf_source";
	public static final String 	STATE_PAGE			                = "page";
	public static final String 	STATE_TRANSPARENT			        = "transparent";
	public static final String 	STATE_IMAGE_NAME			        = "image_name";
	public static final String 	STATE_IMAGE_WIDTH			        = "image_width";
	public static final String 	STATE_IMAGE_HEIGHT			        = "image_height";
	public static final String 	STATE_IMAGE_RATIO			        = "image_ratio";
	public static final String 	STATE_RATIO			                = "ratio";
	/**
	 * Group 1 is everything before the first dot and group 2 everything after it, so "thesis.pdf"
	 * gives "thesis" and "pdf", and "a.b.c" gives "a" and "b.c". At least one character must come
	 * before any dot, so an empty name or ".pdf" does not match.
	 */
	private final static Pattern filePattern = Pattern.compile("^([^\\.]+)[\\.]?(.*)$");

	private CheckBox			  checkBoxRatio;
	private CheckBox			  checkBoxBackground;
	private NumberPicker		  numberPickerWidth;
	private NumberPicker		  numberPickerHeight;
	private EditText			  textViewName;
	private EditText			  textViewPath;
	private FileDialog			  fileDialog;

	/**
	 * Set in onAttach only when the hosting activity implements the interface, and cleared in
	 * onDetach.
	 */
	private DialogSaveAsPictureInterface callback;
	/**
	 * Width divided by height of the starting size; it stays fixed while the pickers change and is
	 * used to keep their proportion when the ratio box is checked.
	 */
	private float				  ratio;
	private int				      page;
	private int				      width;
	private int				      height;
	private ImageType			  imageType;
	private String			      imageName;
	private File				  pdfSource;

	public DialogSaveAsPictureFragment() {
		// Empty constructor required for DialogFragment
		this.setCancelable(true);
	}

	/**
	 * Must be called before the dialog is first created, because onCreateDialog reads these fields
	 * directly when there is no saved state. For example, 1000 by 500 gives a ratio of 2.0, and a
	 * source named "report.pdf" gives the suggested name "report".
	 */
	public void setData(final ImageType type, final File pdfSource, final int width, final int height, final int page){
		this.imageType = type;
		this.page = page;
		this.pdfSource = pdfSource;
		this.width = width;
		this.height = height;
		this.ratio = (float)width / (float)height;
		final Matcher matcher = DialogSaveAsPictureFragment.filePattern.matcher(pdfSource.getName());
		if ( matcher.matches() ) {
			this.imageName = matcher.group(1);
		} else {
			this.imageName = pdfSource.getName();
		}
	}

	/**
	 * Fills the path field with the folder the user picked in the FileDialog.
	 */
	FileDialog.FileSelectListener selectListener = new FileDialog.FileSelectListener() {
		@Override
		public void onFileSelected(final File result) {
			textViewPath.setText(result.getAbsolutePath());
		}
	};

	/**
	 * Values restored from the Bundle replace the ones passed to setData, so the user's edits to
	 * size, name, ratio lock and background survive a recreation.
	 */
	@Override public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// With no saved state, the ratio lock and the transparent background both start checked.
		boolean ratioBox = true;
		boolean transparent = true;
		if ( savedInstanceState != null ) {
			if ( savedInstanceState.containsKey(DialogSaveAsPictureFragment.STATE_IMAGE_TYPE_ID) ) {
				final int idImageType = savedInstanceState.getInt(DialogSaveAsPictureFragment.STATE_IMAGE_TYPE_ID);
				// The type is saved as its enum ordinal, so changing the order of ImageType
				// constants would change which type is restored.
				this.imageType = ImageType.values()[idImageType];
			}
			this.pdfSource = new File(savedInstanceState.getString(DialogSaveAsPictureFragment.STATE_PDF_SOURCE));
			this.imageName = savedInstanceState.getString(DialogSaveAsPictureFragment.STATE_IMAGE_NAME);
			this.width = savedInstanceState.getInt(DialogSaveAsPictureFragment.STATE_IMAGE_WIDTH);
			this.height = savedInstanceState.getInt(DialogSaveAsPictureFragment.STATE_IMAGE_HEIGHT);
			ratioBox = savedInstanceState.getBoolean(DialogSaveAsPictureFragment.STATE_IMAGE_RATIO);
			this.ratio = savedInstanceState.getFloat(DialogSaveAsPictureFragment.STATE_RATIO);
			transparent = savedInstanceState.getBoolean(DialogSaveAsPictureFragment.STATE_TRANSPARENT);
			this.page = savedInstanceState.getInt(DialogSaveAsPictureFragment.STATE_PAGE);
		}

		final Dialog dialog = new Dialog(this.getActivity());
		dialog.setTitle(this.getActivity().getString(R.string.dialog_save_as_picture_title));
		dialog.setContentView(R.layout.dialog_save_as_picture);

		this.checkBoxRatio = (CheckBox) dialog.findViewById(R.id.checkBoxRatio);
		this.checkBoxBackground = (CheckBox) dialog.findViewById(R.id.checkBoxBackground);
		this.numberPickerWidth = (NumberPicker) dialog.findViewById(R.id.numberPickerWidth);
		this.numberPickerHeight = (NumberPicker) dialog.findViewById(R.id.numberPickerHeight);
		// The background box is shown only for types that report transparency support, but its
		// checked state is still passed to the callback for every type.
		this.checkBoxBackground.setVisibility(this.imageType.isTransparent() ? View.VISIBLE : View.GONE );
		this.checkBoxBackground.setChecked(transparent);

		// A PDF target has no pixel size, so all dimension controls and their container are
		// hidden.
		if ( this.imageType == ImageType.PDF ){
			this.numberPickerHeight.setVisibility(View.GONE);
			this.numberPickerWidth.setVisibility(View.GONE);
			this.checkBoxRatio.setVisibility(View.GONE);
			dialog.findViewById(R.id.dimensions).setVisibility(View.GONE);
		}else{
			this.numberPickerWidth.setMinValue(1);
			// Both pickers accept values from 1 to 32766 and start at the size given to setData or
			// the restored size.
			this.numberPickerWidth.setMaxValue(32766);
			this.numberPickerWidth.setValue(this.width);
			this.numberPickerHeight.setMinValue(1);
			this.numberPickerHeight.setMaxValue(32766);
			this.numberPickerHeight.setValue(this.height);
			this.checkBoxRatio.setChecked(ratioBox);
		}

		this.numberPickerWidth.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
				// With the ratio locked, changing the width sets the height to the width divided
				// by the ratio, truncated: at ratio 2.0 a width of 601 gives a height of 300.
				if ( DialogSaveAsPictureFragment.this.checkBoxRatio.isChecked() ) {
					DialogSaveAsPictureFragment.this.numberPickerHeight.setValue((int) ( newVal / DialogSaveAsPictureFragment.this.ratio ));
				}
			}
		});
		this.numberPickerHeight.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
				// The height side works the other way: at ratio 2.0 a height of 300 sets the width
				// to 600.
				if ( DialogSaveAsPictureFragment.this.checkBoxRatio.isChecked() ) {
					DialogSaveAsPictureFragment.this.numberPickerWidth.setValue((int)(newVal * DialogSaveAsPictureFragment.this.ratio));
				}
			}
		});
		final Activity activity = this.getActivity();
		final TextView documentName = (TextView)dialog.findViewById(R.id.textViewDocumentName);
		// The label reads as the type name followed by the lower-cased file name string when a
		// type is known.
		if ( imageType != null ) {
			documentName.setText(imageType.toString() + " " + activity.getString(R.string.dialog_save_as_picture_file_name).toLowerCase());
		} else {
			documentName.setText(activity.getString(R.string.dialog_save_as_picture_file_name));
		}
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		this.textViewName = (EditText) dialog.findViewById(R.id.formName);
		this.textViewName.setText(this.imageName);
		this.textViewPath = (EditText) dialog.findViewById(R.id.formPath);
		// Starts at the last folder saved in preferences, or at the root of the public external
		// storage when none was saved.
		this.textViewPath.setText(prefs.getString(EditorApplication.PREF_LAST_USED_DIRECTORY, Environment.getExternalStoragePublicDirectory("").getAbsolutePath()));
		this.textViewPath.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// The FileDialog is created once, on the first click, starting in the folder that
				// is in the field at that moment; later clicks show the same instance again.
				if (DialogSaveAsPictureFragment.this.fileDialog == null) {
					DialogSaveAsPictureFragment.this.fileDialog = new FileDialog(DialogSaveAsPictureFragment.this.getActivity(), DialogSaveAsPictureFragment.this.selectListener, textViewPath.getText().toString(), true);
					DialogSaveAsPictureFragment.this.fileDialog.setTitle(R.string.dialog_directories_chooser);
				}
				DialogSaveAsPictureFragment.this.fileDialog.show();
			}
		});

		final Button button = (Button) dialog.findViewById(R.id.buttonCreateFile);
		button.setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(final View v) {
				// The typed name must match the file pattern, otherwise only a toast is shown and
				// the dialog stays open.
				String name = DialogSaveAsPictureFragment.this.textViewName.getText().toString();
				final Matcher matcher = DialogSaveAsPictureFragment.filePattern.matcher(name);
				if ( matcher.matches() ) {
					final String ext = matcher.group(2);
					// A name without a dot gets one plus the lower-cased text of the image type,
					// so "report" becomes "report." followed by that text; a name that already has
					// an extension is kept as typed.
					if ( ext.isEmpty() ) {
						name = name + "." + DialogSaveAsPictureFragment.this.imageType.toString().toLowerCase(Locale.getDefault());
					}
					final File newPath = new File(DialogSaveAsPictureFragment.this.textViewPath.getText().toString(), name);
					// An existing target needs a yes/no confirmation before it is replaced.
					if ( newPath.exists() ) {
						final AlertDialog.Builder builder = new AlertDialog.Builder(DialogSaveAsPictureFragment.this.getActivity());
						builder.setMessage(activity.getString(R.string.file_already_exists));
						builder.setCancelable(true);
						builder.setPositiveButton(activity.getString(R.string.file_already_exists_yes), new DialogInterface.OnClickListener() {

							@Override public void onClick(final DialogInterface dialog, final int which) {
								// The existing file is deleted first, then the callback gets the
								// same settings as in the new-file branch, and both the prompt and
								// this dialog close.
								newPath.delete();
								DialogSaveAsPictureFragment.this.callback.savePictureAt(DialogSaveAsPictureFragment.this.imageType, DialogSaveAsPictureFragment.this.pdfSource, newPath, DialogSaveAsPictureFragment.this.numberPickerWidth.getValue(), DialogSaveAsPictureFragment.this.numberPickerHeight.getValue(), DialogSaveAsPictureFragment.this.checkBoxBackground.isChecked(), DialogSaveAsPictureFragment.this.page);
								dialog.dismiss();
								DialogSaveAsPictureFragment.this.dismiss();
							}
						});
						builder.setNegativeButton(activity.getString(R.string.file_already_exists_no), new DialogInterface.OnClickListener() {

							public void onClick(final DialogInterface dialog, final int id) {
								// Closing only the prompt leaves the form open so the user can
								// change the name or folder.
								dialog.dismiss();
							}
						});
						builder.create().show();
					} else {
						// Width and height are read from the pickers at the moment of the click,
						// not from the fields given to setData.
						DialogSaveAsPictureFragment.this.callback.savePictureAt(DialogSaveAsPictureFragment.this.imageType, DialogSaveAsPictureFragment.this.pdfSource, newPath, DialogSaveAsPictureFragment.this.numberPickerWidth.getValue(), DialogSaveAsPictureFragment.this.numberPickerHeight.getValue(), DialogSaveAsPictureFragment.this.checkBoxBackground.isChecked(), DialogSaveAsPictureFragment.this.page);
						DialogSaveAsPictureFragment.this.dismiss();
					}
				} else {
					// Reached for an empty name or one that starts with a dot.
					Toast.makeText(DialogSaveAsPictureFragment.this.getActivity(), activity.getString(R.string.havent_filled_file_name),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		return dialog;

	}

	/**
	 * Name, size, ratio lock and background are taken from the widgets, so the user's current
	 * edits are saved rather than the values given to setData.
	 */
	@Override public void onSaveInstanceState(final Bundle outState) {
		if ( imageType != null ) {
			outState.putInt(DialogSaveAsPictureFragment.STATE_IMAGE_TYPE_ID, imageType.ordinal());
		}
		outState.putString(DialogSaveAsPictureFragment.STATE_PDF_SOURCE, pdfSource.getAbsolutePath());
		outState.putString(DialogSaveAsPictureFragment.STATE_IMAGE_NAME, textViewName.getText().toString());
		outState.putInt(DialogSaveAsPictureFragment.STATE_IMAGE_WIDTH, numberPickerWidth.getValue());
		outState.putInt(DialogSaveAsPictureFragment.STATE_IMAGE_HEIGHT, numberPickerHeight.getValue());
		outState.putBoolean(DialogSaveAsPictureFragment.STATE_IMAGE_RATIO, checkBoxRatio.isChecked());
		outState.putFloat(DialogSaveAsPictureFragment.STATE_RATIO, ratio);
		outState.putBoolean(DialogSaveAsPictureFragment.STATE_TRANSPARENT, checkBoxBackground.isChecked());
		outState.putInt(DialogSaveAsPictureFragment.STATE_PAGE, page);
		super.onSaveInstanceState(outState);
	}

	/**
	 * An activity that does not implement the interface leaves the callback unset.
	 */
	public void onAttach(final org.holoeverywhere.app.Activity activity) {
		if ( activity instanceof DialogSaveAsPictureInterface ) {
			this.callback = (DialogSaveAsPictureInterface) activity;
		}
		super.onAttach(activity);
	}

	/**
	 * Stores the folder currently in the path field as the last used directory, so the next dialog
	 * of this kind starts there.
	 */
	@Override public void onDetach() {
		this.callback = null;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString(EditorApplication.PREF_LAST_USED_DIRECTORY, textViewPath.getText().toString());
		editor.commit();
		super.onDetach();
	}

	@Override public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	public static interface DialogSaveAsPictureInterface {

		/**
		 * metoda vyvolaná callbackem této třídy, uloží soubor tak, jak specifikuje uživatel
		 * @param imageType - typ obrazku, ktery se uklada
		 * @param pdfSource - pdf soubor
		 * @param destinationFile - cil, jak je specifikovan uzivatelem
		 * @param width - pozadovana sirka
		 * @param height - pozadovana vyska
		 * @param transparent - true pokud je pozadi pruhledne
		 * @param page - ktera stranka dokumentu
		 */
		public void savePictureAt(ImageType imageType, File pdfSource, File destinationFile, int width, int height, boolean transparent, int page);
	}
}
