/*
 * Shows a full-screen, untitled dialog that asks for a birth date and tells a listener whether the
 * resulting age reaches an adult threshold. Tapping the date text opens a date picker capped at
 * today. The picked date is turned into a whole-year age and shown in short locale format, and the
 * line, button and hint text are highlighted. The confirm button ignores taps until a date is
 * picked; after that it reports adult or not and dismisses, which clears the activity, listener
 * and ages.
 */
package com.zalvovan.uiview.tos;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.zalvovan.Configuration;
import com.zalvovan.util.Utils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ChildrenPrivacyProtectionAge extends Dialog {
    private static final String TAG = ChildrenPrivacyProtectionAge.class.getName();

    private Activity activity;

    private int adultAge;

    private Listener listener;

    /**
     * -1 means no date has been picked yet; the confirm button checks for it and ignores taps
     * until onDateSet stores a real age.
     */
    private int selectedAge = -1;

    public ChildrenPrivacyProtectionAge(Activity activity, final int adultAge, Listener listener) {
        super(activity, Configuration.UIVIEW_DEFAULT_THEME);

        this.activity = activity;

        this.adultAge = adultAge;

        this.listener = listener;
    }

    /**
     * Rebuilds the whole layout, so the picked date text and highlight disappear from screen
     * although selectedAge keeps its value.
     */
    public void onConfigurationChanged() {
        initViews();
    }

    private void initViews() {
        setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_tos_cpp_age"));

        final View line = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_line"));

        final Button button = (Button) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_button"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View ignored) {
                if (selectedAge == -1) {
                    // no select any data.
                    return;
                }

                // An age equal to adultAge counts as adult: with adultAge 14, a computed age of 14
                // gives true and 13 gives false.
                boolean adult = (selectedAge >= adultAge);
                Log.v(TAG, String.format(Locale.US, "selectedAge(%d) adultAge(%d), adult(%b)", selectedAge, adultAge, adult));
                listener.onClosed(adult);
                dismiss();
            }
        });

        final TextView smallTextView = (TextView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_text_small"));

        final TextView textView = (TextView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_text"));
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DATE);

                DatePickerDialog datePickerDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // Picker months are zero-based, like the Calendar months getAge compares
                        // them with, so the values go in unchanged.
                        selectedAge = getAge(year, month, day);
                        Log.v(TAG, "selectedAge : " + selectedAge);

                        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
                        // Date(int, int, int) takes the year as an offset from 1900
                        textView.setText(dateFormat.format(new Date(year - 1900, month, day)));

                        // The line and the button get the same highlight colour once a date
                        // exists, marking the button as usable.
                        line.setBackgroundColor(Color.parseColor("#fd5338"));
                        button.setBackgroundColor(Color.parseColor("#fd5338"));
                        smallTextView.setVisibility(View.VISIBLE);
                    }
                }, year, month, day);

                DatePicker datePicker = datePickerDialog.getDatePicker();
                // Capping at the current time keeps future birth dates, which would give a
                // negative age, out of the picker.
                datePicker.setMaxDate(calendar.getTimeInMillis());

                datePickerDialog.show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title feature must be requested before any content is set, so this comes before
        // initViews.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        final Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        initViews();
    }

    /**
     * @ 생년월일 -> 나이 구하기
     * @return int 만 나이
     */
    private int getAge(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        int currentYear = c.get(Calendar.YEAR);
        int currentMonth = c.get(Calendar.MONTH);
        int currentDay = c.get(Calendar.DATE);

        // Starts from the plain year difference and takes one off below if this year's birthday
        // has not come yet.
        int age = currentYear - year;

        // Month and day are packed as month*100+day so one comparison orders them: born June 10
        // (month 5) and checked on April 20 (month 3) gives 510 > 320, so one year is taken off.
        // On the birthday itself the values are equal and the full difference stands.
        if (month * 100 + day > currentMonth * 100 + currentDay) {
            age--;
        }

        return age;
    }

    @Override
    public void dismiss() {
        // Clears every reference and value before the window closes; note that selectedAge goes to
        // 0 here, not back to -1.
        activity = null;

        listener = null;

        adultAge = 0;

        selectedAge = 0;

        super.dismiss();
    }

    public interface Listener {
        void onClosed(boolean adult);
    }
}
