/*
 * Shows a text box bound to a view model value and shapes its input from the control's settings.
 * initViews sets the lines, input type and keyboard once, and attaches an InputTextWatcher built
 * from the box, control and view model. bindData then fills the hint, the text and, on engines
 * below 6, a separate label. For Number keyboards, the decimalAllowed flag makes the first
 * bindData install a digits key listener. Numeric values are parsed and reformatted through
 * DateUtils.formatNumber, which is given the box's focus state.
 */
package com.prilavik.one.views;

import android.content.Context;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.prilavik.one.R;
import com.prilavik.one.control.TextBox;
import com.prilavik.one.util.DateUtils;
import com.prilavik.one.viewmodel.AppDataField;
import com.prilavik.one.viewmodel.AppDefinition;
import com.prilavik.one.viewmodel.ViewModel;

import java.text.DecimalFormatSymbols;

public class TextFieldView extends ElementView<TextBox> implements ControlView {

  private EditText textBox;
  /**
   * Only in old version
   */
  private TextView labelView;

  /**
   * Cleared for number keyboards until the digits key listener has been installed.
   */
  private boolean decimalAllowed;

  public TextFieldView(Context context, AppDefinition appDef, TextBox control, ViewModel parentViewModel) {
    super(context, appDef, control, parentViewModel);
  }

  @Override
  protected void initViews() {
    inflate(getContext(), R.layout.app_text_field, this);
    setGravity(Gravity.CENTER_VERTICAL);
    textBox = findViewById(R.id.text_box);

    // Engines below 6 show a separate label. labelView is assigned only here, and bindData
    // reads it under the same check.
    if (getCloudApplication().getEngineVersion() < 6) {
      // Only in old version
      labelView = findViewById(R.id.text_box_label);
      labelView.setVisibility(View.VISIBLE);

    } else {
      textBox.setGravity(Gravity.TOP | getOneControl().getAlignment().getGravity());
    }

    final int height = getOneControl().getHeight();
    // A height above 1 fixes the box at exactly that many lines. A height of 0 or 1 gives a single
    // line.
    if (height > 1) {
      textBox.setSingleLine(false);
      textBox.setMinLines(height);
      textBox.setMaxLines(height);

      textBox.setOnTouchListener(new OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
          // When the content has more lines than fit, DOWN and UP ask the parent not to intercept,
          // so the box can scroll its own text. Returning false leaves normal EditText handling in
          // place.
          if (textBox.getLineCount() > height) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
              case MotionEvent.ACTION_DOWN:
              case MotionEvent.ACTION_UP:
                // if we have more than visible lines - use touch events
                v.getParent().requestDisallowInterceptTouchEvent(true);
                break;
            }
          }
          return false;
        }
      });
    } else {
      textBox.setSingleLine(true);
    }

    // setInputType replaces the whole value, so the keyboard type set below overrides this for
    // EMail, Number and Url.
    if (getOneControl().getPassword()) {
      // Password input is just text with masked input.
      textBox.setInputType(InputType.TYPE_CLASS_TEXT |
          InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    // Cleared below for number keyboards so that bindData installs a digits key listener.
    decimalAllowed = true;

    switch (getOneControl().getKeyboardType()) {
      case EMail:
        textBox.setInputType(InputType.TYPE_CLASS_TEXT |
            InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        break;
      case Number:
        textBox.setInputType(InputType.TYPE_CLASS_NUMBER |
            InputType.TYPE_NUMBER_FLAG_SIGNED |
            InputType.TYPE_NUMBER_FLAG_DECIMAL);
        decimalAllowed = false;
        break;
      case Url:
        textBox.setInputType(InputType.TYPE_CLASS_TEXT |
            InputType.TYPE_TEXT_VARIATION_URI);
        break;
    }

    // listen to keyboard input
    textBox.addTextChangedListener(new InputTextWatcher(textBox, getOneControl(), getViewModel()));
  }

  @Override
  protected void bindData() {
    String watermarkText = getViewModel().resolveBindings(getOneControl().getWatermarkText());
    textBox.setHint(watermarkText);

    String value = getOneControl().getValue();
    AppDataField field = getViewModel().getField(value);

    // Needs all three: a Number keyboard, a field found for the binding text, and a field kind
    // marked numeric.
    boolean isNumber = getOneControl().getKeyboardType() == TextBox.KeyboardType.Number &&
        field != null &&
        field.getKind().numeric;

    setKeyListener(isNumber);

    if (value != null) {
      value = getViewModel().resolveBindings(value);

      if (isNumber) {
        // Text that is empty or null counts as 0. For example, "" becomes 0 before formatting.
        double num = DateUtils.hasText(value) ? Double.valueOf(value) : 0;
        value = DateUtils.formatNumber(num, textBox.hasFocus());
      }

      textBox.setText(value);
      // Puts the cursor after the last character of the new text.
      textBox.setSelection(value != null ? value.length() : 0);
    }

    if (getCloudApplication().getEngineVersion() < 6) {
      String label = getViewModel().resolveBindings(getOneControl().getLabel());
      labelView.setText(label);
    }
  }

  /**
   * Does nothing unless the flag was cleared for a Number keyboard. The character set depends on
   * isNumber: a numeric field gets the default locale's decimal separator, so a locale using ','
   * accepts "0123456789-,". Any other field gets "0123456789-,.+".
   */
  private void setKeyListener(boolean isNumber) {
    if (!decimalAllowed) {
      // Restrict number input to digits, minus and the allowed separators.
      DecimalFormatSymbols dfs = new DecimalFormatSymbols();
      textBox.setKeyListener(DigitsKeyListener.getInstance("0123456789-" + (isNumber ?
          dfs.getDecimalSeparator() : ",.+")));
      // Setting the flag back means later bindData calls keep the listener installed first instead
      // of replacing it.
      decimalAllowed = true;
    }
  }
}
