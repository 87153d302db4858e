/*
 * Shows a bound date, time or date-and-time value as text and lets the user change it through one
 * of three dialogs built in initViews. Releasing a touch on the text opens the dialog that matches
 * the control's mode, seeded from the calendar field. Each dialog turns the picked values into a
 * Date and hands it to setDateValue. setDateValue writes the formatted text, stores the value back
 * under the binding key in DateUtils.VALUE_FORMAT and moves the calendar to it. bindData sends a
 * parseable bound value down the same path, so the calendar holds the last date shown.
 */
package com.prilavik.one.views;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.prilavik.one.R;
import com.prilavik.one.control.DateTimeField;
import com.prilavik.one.util.DateUtils;
import com.prilavik.one.util.Logger;
import com.prilavik.one.viewmodel.AppDefinition;
import com.prilavik.one.viewmodel.ViewModel;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Renders a date/time field with date, time or date-and-time pickers.
 */

public class DateTimeFieldView extends ElementView<DateTimeField> implements
    ControlView {

  /**
   * Static, so every instance shares them. The first initViews in which both parse fills them,
   * using that instance's pattern. They bound the combined date-and-time picker only.
   */
  private static Date maxDate, minDate;
  private String dateFormatPattern;
  // Get the current calendar to reflect what is in the control
  private Calendar calendar;
  /**
   * The whole binding text, pattern part included, is the key for reading and writing the view
   * model. When it is null, nothing is read from or written back to the view model.
   */
  private String bindingKey;

  private TextView dateView;
  private TextView timeLabelView;

  public DateTimeFieldView(Context context, DateTimeField control, AppDefinition appDef, ViewModel parentVm) {
    super(context, appDef, control, parentVm);
  }

  @Override
  protected void initViews() {
    inflate(getContext(), R.layout.app_datetime_field, this);
    dateView = findViewById(R.id.appdatetimefielddate);
    dateView.setHint(getContext().getString(R.string.touch_to_choose));
    dateView.setInputType(InputType.TYPE_NULL);

    // timeLabelView is assigned only for engines below 6, and bindData reads it only under the
    // same check.
    if (getCloudApplication().getEngineVersion() < 6 ) {
      // Only in old version
      timeLabelView = findViewById(R.id.appdatetimefieldlabel);
      timeLabelView.setVisibility(View.VISIBLE);

    } else {
      dateView.setGravity(getOneControl().getAlignment().getGravity());
    }

    // The pattern is the text after the first '|' with every '}' removed, so "{Due|dd.MM.yyyy}"
    // gives "dd.MM.yyyy". With no '|', it stays null and setDateValue picks a format by mode.
    bindingKey = getOneControl().getValue();

    // Extract pattern from binding key.
    dateFormatPattern = bindingKey == null || !bindingKey.contains("|") ? null : bindingKey.substring(
        bindingKey.indexOf('|') + 1).replace("}", "");
    // Starts at the current moment, so a field that has never been set opens its dialogs on now.
    calendar = GregorianCalendar.getInstance();
    final DatePickerDialog dateDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
      public void onDateSet(DatePicker datePicker, int y, int m, int d) {
        try {
          setDateValue(composeDate(y, m, d));
        } catch (Exception e) {
          Logger.warn(e.getMessage(), e);
        }
      }
    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

    final TimePickerDialog timeDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
      public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        try {
          setDateValue(composeTime(hour, minute));
        } catch (Exception e) {
          Logger.warn(e.getMessage(), e);
        }
      }
    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat
        (getContext()));

    // Holds a DatePicker and a TimePicker together for DateTime mode, and its OK button combines
    // both into one Date.
    final Dialog dateTimeDialog = new Dialog(getContext());
    dateTimeDialog.setTitle(getContext().getString(R.string.setdatetime_dialog));
    dateTimeDialog.setContentView(R.layout.datetime_dialog);
    final DatePicker datePicker = dateTimeDialog.findViewById(R.id.datePicker1);
    final TimePicker timePicker = dateTimeDialog.findViewById(R.id.timePicker1);
    timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
    datePicker.setCalendarViewShown(false);

    // Parsing runs again on each init while either bound is still null. The picker limits are set
    // only when both are non-null.
    if (maxDate == null || minDate == null) {
      maxDate = DateUtils.parseDate("9999-12-31T23:59:59", dateFormatPattern);
      minDate = DateUtils.parseDate("0001-01-01T00:00:00", dateFormatPattern);
    }

    if (maxDate != null && minDate != null) {
      datePicker.setMinDate(minDate.getTime());
      datePicker.setMaxDate(maxDate.getTime());
    }

    final Button okButton = dateTimeDialog.findViewById(R.id.button1);
    okButton.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        try {
          int m = datePicker.getMonth();
          int d = datePicker.getDayOfMonth();
          int y = datePicker.getYear();
          int hour;
          int minute;
          // getHour and getMinute exist from API 23 (M); older versions need getCurrentHour and
          // getCurrentMinute.
          if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
            hour = timePicker.getHour();
            minute = timePicker.getMinute();
          }
          else{
            hour = timePicker.getCurrentHour();
            minute = timePicker.getCurrentMinute();
          }

          setDateValue(composeDateTime(y, m, d, hour, minute));
        } catch (Exception e) {
          Logger.warn(e.getMessage(), e);
        }
        // Runs after the try block, so the dialog closes even when composing or storing the value
        // throws, because the catch only logs.
        dateTimeDialog.dismiss();
      }
    });

    dateView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Only the release opens a dialog. Each dialog is first refreshed from calendar so that it
        // shows the current value rather than the one it was built with.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
          switch (getOneControl().getMode()) {
            case Date:
              dateDialog.updateDate(calendar.get(Calendar.YEAR), calendar
                  .get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
              dateDialog.show();
              break;
            case Time:
              timeDialog.updateTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get
                  (Calendar.MINUTE));
              timeDialog.show();
              break;
            case DateTime:
              datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get
                  (Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
              if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
                timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                timePicker.setMinute(calendar.get(Calendar.MINUTE));
              }
              else{
                timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
              }
              dateTimeDialog.show();
              break;
          }
        }
        // The event still reaches the view's own handler. Returning true keeps the rest of the
        // gesture coming to this listener.
        v.onTouchEvent(event);
        return true;
      }
    });
  }

  @Override
  protected void bindData() {

    if (getCloudApplication().getEngineVersion() < 6 ) {
      // Only in old version
      timeLabelView.setText(getViewModel().resolveBindings(getOneControl().getLabel()));
    }

    // The bound value is cast to String. With no binding key, "" is used; it and text that does not
    // parse as a date clear the shown text.
    String value = bindingKey != null ? (String) getViewModel().getValue(bindingKey) : "";
    Date date = DateUtils.parseDate(value, dateFormatPattern);
    if (date != null) {
      setDateValue(date);
    } else {
      dateView.setText("");
    }

    setEnabled(isEditable());
  }

  private void setDateValue(Date d) {
    String fmt = dateFormatPattern;
    // With no pattern, DateTime uses "g" and Time uses "t", while Date mode leaves fmt null and
    // passes that to DateUtils.formatDate.
    if (fmt == null) {
      switch (getOneControl().getMode()) {
        case Date:
          break;
        case DateTime:
          fmt = "g";
          break;
        case Time:
          fmt = "t";
          break;
      }
    }
    dateView.setText(DateUtils.formatDate(d, fmt));
    // Runs on every call, bindData included, so binding a value also writes it back in
    // VALUE_FORMAT.
    if (bindingKey != null)
      getViewModel().setValue(bindingKey, DateUtils.VALUE_FORMAT.format(d));
    calendar.setTime(d);
  }

  /**
   * set(y, m, d) changes only the date fields, so the current time of day from getInstance is
   * kept. m is zero-based, as in DatePicker: 0 is January.
   */
  private Date composeDate(int y, int m, int d) {
    Calendar selected_cal = GregorianCalendar.getInstance();
    selected_cal.set(y, m, d);
    return selected_cal.getTime();
  }

  /**
   * Starting from millisecond 0 gives the epoch's day in the default time zone as the date part.
   * Only the hour and minute carry the choice: 14 and 5 give 14:05:00.000 on that day.
   */
  private Date composeTime(int hour, int minute) {
    Calendar selected_cal = GregorianCalendar.getInstance();
    selected_cal.setTimeInMillis(0);
    return applyTime(hour, minute, selected_cal);
  }

  /**
   * Zeroing seconds and milliseconds makes two picks of the same minute produce equal Dates.
   */
  private Date applyTime(int hour, int minute, Calendar selected_cal) {
    selected_cal.set(Calendar.HOUR_OF_DAY, hour);
    selected_cal.set(Calendar.MINUTE, minute);
    selected_cal.set(Calendar.SECOND, 0);
    selected_cal.set(Calendar.MILLISECOND, 0);
    return selected_cal.getTime();
  }

  /**
   * Works like composeDate, but applyTime then replaces the carried-over time of day with the
   * picked hour and minute.
   */
  private Date composeDateTime(int y, int m, int d, int hour, int minute) {
    Calendar selected_cal = GregorianCalendar.getInstance();
    selected_cal.set(y, m, d);
    return applyTime(hour, minute, selected_cal);
  }
}
