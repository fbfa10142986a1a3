package com.dorrenia.wishlocal.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.dorrenia.wishlocal.R;
import com.dorrenia.wishlocal.activity.BaseFragment;

import java.util.Calendar;
import java.util.Date;

/**
 * A class which shows a Date Picker Dialog followed by a Time Picker Dialog.
 * Through the callback function returns the time a user selected.
 *
 */
public class DateTimePickerDialogFragment extends BaseFragment {
	
	/**
	 * The three flags make each picker appear once and the callback fire at most once per
	 * instance.
	 */
	private Activity mBaseActivity;
	private DatePickerFragment mDatePickerFragment;
	private TimePickerFragment mTimePickerFragment;
	private Calendar mCalendar;
	private Callback mCallback;
	private Boolean mDateIsAdded;
	private Boolean mTimeIsAdded;
	private Boolean mCallbackCalled;
	
	public interface Callback {
		public void onDateTimeSet(Date date);
	}
	
	public DateTimePickerDialogFragment() {
		initialize();
	}
	
	@Override
	protected void initialize() {
		mCalendar = Calendar.getInstance();
		mDateIsAdded = false;
		mTimeIsAdded = false;
		mCallbackCalled = false;
		
		// The pickers route their results back into this fragment's shared calendar. They are
		// public static classes, as the fragment manager requires of a fragment it shows.
		mDatePickerFragment = new DatePickerFragment();
		mDatePickerFragment.mOwner = this;

		mTimePickerFragment = new TimePickerFragment();
		mTimePickerFragment.mOwner = this;
	}
	
	public void setActivity(Activity context) {
		this.mBaseActivity = context;
	}
	
	public void setCallBack(Callback callback) {
		this.mCallback = callback;
	}
	
	public void showDialog() {
		// setActivity must be called before this. Later calls do nothing once the date picker was
		// shown.
		if (!mDateIsAdded) {
			mDatePickerFragment.show(mBaseActivity.getFragmentManager(), "datePicker");
	        mDateIsAdded = true;
		}
	}
	
	private void handleOnDateSet(int year, int monthOfYear, int dayOfMonth) {
		mCalendar.set(Calendar.YEAR, year);
		// monthOfYear is zero-based like Calendar.MONTH, so it passes through unchanged.
		mCalendar.set(Calendar.MONTH, monthOfYear);
		mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		
		// The time picker opens from the date callback, so the order is always date then time.
		if (!mTimeIsAdded) {
			mTimePickerFragment.show(mBaseActivity.getFragmentManager(), "timePicker");
	        mTimeIsAdded = true;
		}
	}
	
	private void handleOnTimeSet(int hourOfDay, int minute) {
		// Seconds and milliseconds keep the values from when mCalendar was created in initialize.
		mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		mCalendar.set(Calendar.MINUTE, minute);
		
		// With no callback set, the chosen time is not delivered.
		if (mCallback != null && !mCallbackCalled) {
			mCallback.onDateTimeSet(mCalendar.getTime());
			mCallbackCalled = true;
		}
	}
	
	@Override
	public final void onAuthenticationVerifiedResume() {
		// ignored
	}

    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {
        private DateTimePickerDialogFragment mOwner;

        // A picker the system recreated has no owner, and its result is dropped.
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (mOwner != null) {
                mOwner.handleOnTimeSet(hourOfDay, minute);
            }
        }

		@Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            // Defaults to the current time, not to the value held in mCalendar.
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), R.style.DateTimeDialogTheme, this, hour, minute,
            	    DateFormat.is24HourFormat(getActivity()));
        }
    }

    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {
        private DateTimePickerDialogFragment mOwner;

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            if (mOwner != null) {
                mOwner.handleOnDateSet(year, monthOfYear, dayOfMonth);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            // Zero-based month, as DatePickerDialog expects.
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), R.style.DateTimeDialogTheme, this, year, month, day);
        }
    }
}
