/*
 * Builds a titleless, cancelable dialog from the save layout with three buttons, and lets the
 * caller set each button's caption and click listener. The buttons are looked up in the
 * constructor, so the setters work before the dialog is shown. Nothing here dismisses the dialog,
 * so the listeners must do that themselves.
 */
package cz.brivimex.latexeditor.controls;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import cz.brivimex.latexeditor.R;

import org.holoeverywhere.widget.Button;

public class SaveDialog extends Dialog {

  private Button buttonSave;
  private Button buttonDiscard;
  private Button buttonCancel;

  public SaveDialog(Context context) {
    super(context);
    // Must come before setContentView, because window features cannot be requested once content is
    // set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_save);
    setCancelable(true);

    buttonSave = (Button) findViewById(R.id.button_save);
    buttonDiscard = (Button) findViewById(R.id.button_discard);
    buttonCancel = (Button) findViewById(R.id.button_cancel);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  public void setSaveButton(String caption, final View.OnClickListener clickListener) {
    buttonSave.setText(caption);
    buttonSave.setOnClickListener(clickListener);
  }

  public void setDiscardButton(String caption, final View.OnClickListener clickListener) {
    buttonDiscard.setText(caption);
    buttonDiscard.setOnClickListener(clickListener);
  }

  public void setCancelButton(String caption, final View.OnClickListener clickListener) {
    buttonCancel.setText(caption);
    buttonCancel.setOnClickListener(clickListener);
  }
}
