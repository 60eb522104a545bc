/*
 * Presents the app's settings as one preference list and keeps related settings in step as they
 * change. loadPreferences fills the screen from five XML resources and routes changes through
 * handlePreferenceChange. initPreferenceValue also runs that handler once per wired preference at
 * load, with the stored value, so titles and summaries match saved state. handlePreferenceClick
 * opens dialogs for the two correction factors, CSV export options and the app title, and those
 * dialogs write straight to the default SharedPreferences. onCreate picks the theme from
 * pref_night_mode and keeps it in nightMode so a later change can recreate the activity; every
 * storage permission request uses code 111, answered in onRequestPermissionsResult.
 */
package com.torlerio.tripmeterdemo;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * Extends AppCompatPreferenceActivity, so preference calls such as addPreferencesFromResource and
 * findPreference work alongside AppCompat calls like setSupportActionBar and getSupportActionBar.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {
    /**
     * Holds the night mode flag that onCreate used to pick this instance's theme. The
     * pref_night_mode case compares the new value with it and recreates only when they differ.
     * Example: stored false, the user ticks the box, true differs from false, so the activity
     * restarts and the new instance's onCreate sets the field to true.
     */
    boolean nightMode = false;

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private Preference.OnPreferenceChangeListener changeListener = this::handlePreferenceChange;

    /**
     * Shared by the correction factor, CSV options and app title preferences.
     * handlePreferenceClick returns false in every case, so no click is reported as consumed,
     * including those that opened a dialog.
     */
    private Preference.OnPreferenceClickListener clickListener = this::handlePreferenceClick;

    /**
     * Attaches the change listener to a preference and triggers it immediately
     * with the preference's current stored value.
     *
     * @see #changeListener
     */
    private void initPreferenceValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(changeListener);

        // Trigger the listener immediately with the preference's
        // current value.
        switch(preference.getKey()) {
            // Both correction factors are stored as floats and need getFloat; reading them with
            // getString or getBoolean would throw ClassCastException. With nothing stored, the
            // default 1 reaches the handler and the summary becomes "1.0".
            case "pref_corr_factor":
                // fall-through
            case "pref_obd_corr_factor":
                changeListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getFloat(preference.getKey(), 1f));
                break;

            // String-valued preferences each get their own default, from a string resource or a
            // literal. The value must be a String because the ListPreference lookup at the end of
            // handlePreferenceChange matches entry values as text.
            case "pref_layout":
                changeListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), getString(R.string.pref_layout_normal)));
                break;

            case "pref_extra_info":
                changeListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), getString(R.string.pref_extra_info1)));
                break;

            case "pref_plus_minus_amount":
                // "10" is also the token that the pref_plus_minus_amount case replaces in titles,
                // so with nothing stored the three titles keep their resource text unchanged.
                changeListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), "10"));
                break;

            case "pref_app_title":
                changeListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), getString(R.string.app_name)));
                break;

            // Every other key is read as a boolean with default false. In loadPreferences that
            // covers pref_imperial_units, pref_write_file, pref_write_csv and pref_roadbook_mode;
            // a key stored as another type would make getBoolean throw ClassCastException. The
            // handler tests the Boolean through value.toString() against "true".
            default:
                changeListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getBoolean(preference.getKey(), false));
                break;
        }
    }

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isXLargeScreen(Context context) {
        // screenLayout packs several fields, and the mask keeps only the size bits. The size
        // constants rise from small to xlarge, so >= also accepts any larger size class. Only
        // onIsMultiPane calls this.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * The framework calls this when the user changes a preference, before the new value is stored.
     * initPreferenceValue also calls it directly with the stored value at load. The value can be a
     * Boolean, String or Float, so the cases compare value.toString(). The switch adjusts
     * dependent preferences, and then any ListPreference takes its summary from the matching
     * entry.
     */
    private boolean handlePreferenceChange(Preference preference, Object value) {
        SharedPreferences preferences;
        CheckBoxPreference csvPref;

        switch (preference.getKey()) {
            // Switches three related titles between imperial and metric wording. findPreference
            // returns null for a key that is not on the screen, so these keys must be in the
            // loaded XML or setTitle throws NullPointerException. This case also runs at load, so
            // the titles match the stored unit system before any change.
            case "pref_imperial_units":
                Preference switchUnitsPref = findPreference("pref_switch_units");
                Preference threeDecimalsPref = findPreference("pref_three_decimals");
                Preference plusMinusPref = findPreference("pref_plus_minus_amount");

                if (value.toString().equals("true")) {
                    switchUnitsPref.setTitle(R.string.pref_switch_units_imperial);
                    plusMinusPref.setTitle(R.string.pref_plus_minus_amount_ft);
                    threeDecimalsPref.setTitle(R.string.pref_three_decimals_imperial);

                } else {
                    switchUnitsPref.setTitle(R.string.pref_switch_units_metric);
                    plusMinusPref.setTitle(R.string.pref_plus_minus_amount_m);
                    threeDecimalsPref.setTitle(R.string.pref_three_decimals_metric);
                }
                break;

            case "pref_corr_factor":
                preference.setSummary(String.valueOf(value));
                break;

            case "pref_obd_corr_factor":
                preference.setSummary(String.valueOf(value));
                break;

            // Only enabling makes a request, and only when the permission is missing; disabling
            // needs nothing here. Code 111 is shared with the two cases below, and a denial is
            // undone in onRequestPermissionsResult.
            case "pref_write_file":
                if(value.toString().equals("true")) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);
                }
                break;

            // Turning roadbook mode on also turns CSV writing on, and the pref_write_csv case
            // turns roadbook mode off when CSV is switched off. Together the two cases keep
            // roadbook mode from staying on while CSV writing is off. Turning roadbook off leaves
            // CSV unchanged.
            case "pref_roadbook_mode":
                csvPref = (CheckBoxPreference) findPreference("pref_write_csv");
                if(value.toString().equals("true")) {
                    // check for file write permissions
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);

                    // enable 'write csv'
                    preferences = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
                    // setChecked updates the visible checkbox without calling the change listener,
                    // so the pref_write_csv case does not run from here; the stored flag is
                    // written next to it. When CSV is already on, nothing is touched.
                    if (!preferences.getBoolean("pref_write_csv", false)) {
                        csvPref.setChecked(true);
                        preferences.edit().putBoolean("pref_write_csv", true).apply();
                    }
                }
                break;

            // At load this case runs with the stored value, and loadPreferences initializes
            // pref_write_csv before pref_roadbook_mode. Example: stored CSV false and roadbook
            // true. This branch clears roadbook first, so the roadbook initialization then reads
            // false and does not re-enable CSV. With CSV stored true, the permission check runs
            // each time the screen opens.
            case "pref_write_csv":
                if(value.toString().equals("true")) {
                    // check for file write permissions
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);
                } else {
                    // disable 'roadbook mode'
                        csvPref = (CheckBoxPreference) findPreference("pref_roadbook_mode");
                        preferences = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
                        csvPref.setChecked(false);
                        preferences.edit().putBoolean("pref_roadbook_mode", false).apply();
                }
                break;

            // loadPreferences attaches only the change listener for this key, not
            // initPreferenceValue, so this case runs on user changes only and never reloads the
            // layout during loading. On Lollipop and later it swaps the theme, reinflates
            // activity_settings and reinstalls the toolbar and Up button before the recreate
            // check.
            case "pref_night_mode":

                // apply selected theme
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if(value.toString().equals("true"))
                    {
                        setTheme(R.style.AppTheme_Dark_NoActionBar);
                        setContentView(R.layout.activity_settings);

                    } else
                    {
                        setTheme(R.style.AppTheme_Light_NoActionBar);
                        setContentView(R.layout.activity_settings);
                    }
                    setSupportActionBar(findViewById(R.id.toolbar));
                    setupActionBar();
                }

                // refresh settings activity only when actually changed
                if (Boolean.valueOf(value.toString()) != nightMode) {
                    // The new instance's onCreate reads pref_night_mode again to choose its theme
                    // and reset nightMode. When the new value equals nightMode, no restart
                    // happens.
                    this.recreate();
                }

                break;

            // The step amount is spliced into three titles whose resource text contains "10".
            // String.replace swaps every occurrence, so selection "50" turns each "10" into "50".
            // The template is read again from resources each time, so a second change starts from
            // the "10" text, not from the last selection.
            case "pref_plus_minus_amount":
                Preference hidePlusMinusPref = findPreference("pref_hide_plus_minus");
                Preference plusMinusTotalPref = findPreference("pref_plus_minus_total");
                Preference volumeSetsPref = findPreference("pref_volume_sets_distance");

                String selection = value.toString();

                String hidePlusMinusString = getString(R.string.pref_hide_plus_minus_10).replace("10", selection);
                String plusMinusTotalString = getString(R.string.pref_plus_minus_total).replace("10", selection);
                String volumeSetsString = getString(R.string.pref_volume_sets_distance).replace("10", selection);

                hidePlusMinusPref.setTitle(hidePlusMinusString);
                plusMinusTotalPref.setTitle(plusMinusTotalString);
                volumeSetsPref.setTitle(volumeSetsString);
                break;

            // A blank or whitespace-only title falls back to the app name, both in storage and in
            // the summary. Example: "   " trims to "" and the summary shows app_name. Any other
            // value is shown untrimmed, exactly as given.
            case "pref_app_title":
                    if (value.toString().trim().equals("")) {
                        preferences = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("pref_app_title", getString(R.string.app_name));
                        editor.apply();

                        preference.setSummary(getString(R.string.app_name));
                    } else {
                        preference.setSummary(value.toString());
                    }

                break;
        }

        String stringValue = value.toString();

        // Runs after the switch for any ListPreference, so it replaces a summary set above.
        // findIndexOfValue compares against the entry values as strings and returns -1 when none
        // matches, which clears the summary. Example: values {"a","b"} with entries {"A","B"} and
        // value "b" give index 1 and summary "B".
        if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);

            // Set the summary to reflect the new value.
            preference.setSummary(
                    index >= 0
                            ? listPreference.getEntries()[index]
                            : null);

        }

        // Returning true accepts every change, so the framework stores it. Calls from
        // initPreferenceValue ignore the result.
        return true;
    }

    /**
     * The ERTF flag is saved before restyling, and that order matters: styleCsvOptions sets the
     * checkbox again from the stored value, so saving afterwards would flip it back to the old
     * state. When isChecked is true the four format spinners are disabled. compoundButton is unused.
     */
    private void onErtfFormatChanged(SharedPreferences preferences, Spinner spinnerCsvSeparator, Spinner spinnerDistDecSep, Spinner spinnerCoordDecSep, Spinner spinnerCoordFormat, ScrollView csvLayout, CompoundButton compoundButton, boolean isChecked) {
        // save user selection to preferences
        preferences.edit().putBoolean("pref_csv_ertf_format", isChecked).apply();

        // enable/disable spinners as checkbox state changes
        spinnerCsvSeparator.setEnabled(!isChecked);
        spinnerDistDecSep.setEnabled(!isChecked);
        spinnerCoordDecSep.setEnabled(!isChecked);
        spinnerCoordFormat.setEnabled(!isChecked);

        // adjust look on checkbox status change
        styleCsvOptions(isChecked, csvLayout, preferences);
    }

    /**
     * Does the work for onAppTitleDialogConfirmed. A blank entry is replaced by the app name
     * before saving, so this path never stores an empty pref_app_title. The title and the
     * show-time flag go through one editor and one apply. Only the title reaches the summary; the
     * checkbox state has no visible effect on this screen.
     */
    private void saveAppTitle(EditText editText, CheckBox cb, SharedPreferences preferences, Preference preference, DialogInterface dialogInterface, int i) {
        String userInput = editText.getText().toString();
        boolean timeChecked = cb.isChecked();

        if (userInput.trim().equals("")) {
            userInput = getString(R.string.app_name);
        }

        // save input data and checkbox state separately
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pref_app_title", userInput);
        editor.putBoolean("pref_app_title_show_time", timeChecked);
        editor.apply();

        preference.setSummary(userInput);
    }

    /**
     * Runs when the show-time checkbox in the title dialog changes. Checking it disables the title
     * field. Unchecking it enables and focuses the field, then 100 ms later sends a synthetic
     * down/up pair at (0,0) and puts the cursor after the last character. new Handler() binds to
     * the calling thread's looper, which is the UI thread for a checkbox callback.
     */
    private void updateEditTextState(EditText editText, CompoundButton compoundButton, boolean isChecked) {
        logMessage("checkbox is: " + isChecked);
        editText.setEnabled(!isChecked);

        if (!isChecked) {
            editText.requestFocus();
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // simulate a tap on the field, then move the cursor to the end
                    editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                    editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                    editText.setSelection(editText.getText().toString().length());
                }
            }, 100);
        }
    }

    /**
     * Opens the dialog for the clicked key; a key without a case does nothing. Each dialog reads
     * and writes the default SharedPreferences directly rather than through the preference
     * objects, so these paths skip handlePreferenceChange and set their summaries themselves.
     */
    private boolean handlePreferenceClick(Preference preference) {

        AlertDialog.Builder alertDialog;

        switch (preference.getKey()) {

            case "pref_obd_corr_factor":
                // fall-through
            case "pref_corr_factor": {
                // Both correction factors share one dialog, which differs only in the keys for the
                // two distances, the stored factor and the title. The view is inflated with the
                // application context, not the activity, and the text and underline colours are
                // then set explicitly from pref_night_mode.
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                alertDialog = new AlertDialog.Builder(SettingsActivity.this, R.style.MyAlertDialogStyle);
                final LinearLayout correctionFactorDialog = (LinearLayout) View.inflate(getApplicationContext(), R.layout.correction_factor_dialog, null);

                final EditText realDistance = (EditText) correctionFactorDialog.findViewById(R.id.et_distance_real);
                final EditText measuredDistance = (EditText) correctionFactorDialog.findViewById(R.id.et_distance_measured);
                final TextView correctionFactorText = (TextView) correctionFactorDialog.findViewById(R.id.tv_corr_factor);
                final TextView realDistanceLabel = (TextView) correctionFactorDialog.findViewById(R.id.tv_dist_real);
                final TextView measuredDistanceLabel = (TextView) correctionFactorDialog.findViewById(R.id.tv_dist_measured);
                final TextView correctionFactorLabel = (TextView) correctionFactorDialog.findViewById(R.id.tv_corr_factor_text);
                final TextView correctionFactorTextExplanation = (TextView) correctionFactorDialog.findViewById(R.id.tv_corr_factor_explained);

                // Only the text colour depends on night mode; both branches tint the field
                // underlines with the accent colour.
                if (preferences.getBoolean("pref_night_mode", false)) {
                    realDistanceLabel.setTextColor(getResources().getColor(R.color.colorPrimaryTextDark));
                    measuredDistanceLabel.setTextColor(getResources().getColor(R.color.colorPrimaryTextDark));
                    correctionFactorText.setTextColor(getResources().getColor(R.color.colorPrimaryTextDark));
                    correctionFactorLabel.setTextColor(getResources().getColor(R.color.colorPrimaryTextDark));
                    correctionFactorTextExplanation.setTextColor(getResources().getColor(R.color.colorPrimaryTextDark));
                    realDistance.setTextColor(getResources().getColor(R.color.colorPrimaryTextDark));
                    measuredDistance.setTextColor(getResources().getColor(R.color.colorPrimaryTextDark));
                    realDistance.getBackground().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
                    measuredDistance.getBackground().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
                } else {
                    realDistanceLabel.setTextColor(getResources().getColor(R.color.colorPrimaryText));
                    measuredDistanceLabel.setTextColor(getResources().getColor(R.color.colorPrimaryText));
                    correctionFactorText.setTextColor(getResources().getColor(R.color.colorPrimaryText));
                    correctionFactorLabel.setTextColor(getResources().getColor(R.color.colorPrimaryText));
                    correctionFactorTextExplanation.setTextColor(getResources().getColor(R.color.colorPrimaryText));
                    realDistance.setTextColor(getResources().getColor(R.color.colorPrimaryText));
                    measuredDistance.setTextColor(getResources().getColor(R.color.colorPrimaryText));
                    realDistance.getBackground().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
                    measuredDistance.getBackground().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
                }

                // Only the labels change unit. The stored distances are plain strings and are not
                // converted when the unit setting flips.
                String distanceUnit = "m";
                if(preferences.getBoolean("pref_imperial_units", false))
                {
                    distanceUnit = "ft";
                }

                String dialogDistanceReal = getString(R.string.dist_real) + " (" + distanceUnit + ")";
                String dialogDistanceMeasured = getString(R.string.dist_measured) + " (" + distanceUnit + ")";

                realDistanceLabel.setText(dialogDistanceReal);
                measuredDistanceLabel.setText(dialogDistanceMeasured);

                // Example: clicking pref_obd_corr_factor reads and writes pref_obd_dist_real and
                // pref_obd_dist_measured, while pref_corr_factor uses pref_dist_real and
                // pref_dist_measured. The final copies exist because the anonymous listeners below
                // capture them.
                String keyDistReal = "pref_dist_real";
                String keyDistMeasured = "pref_dist_measured";
                if (preference.getKey().equals("pref_obd_corr_factor")) {
                    keyDistReal = "pref_obd_dist_real";
                    keyDistMeasured = "pref_obd_dist_measured";
                }

                final String finalKeyDistReal = keyDistReal;
                final String finalKeyDistMeasured = keyDistMeasured;

                // Both distances default to "1000", which matches the default factor: 1000 / 1000
                // = 1.0.
                String distRealDialog = preferences.getString(finalKeyDistReal, "1000");
                String distMeasuredDialog = preferences.getString(finalKeyDistMeasured, "1000");

                float corrValue = preferences.getFloat(preference.getKey(), 1.0f);

                realDistance.setText(distRealDialog);
                measuredDistance.setText(distMeasuredDialog);
                // Shows the factor as stored; it is not recomputed from the stored distances. The
                // text watchers are attached only after these setText calls, so filling the fields
                // does not trigger them.
                correctionFactorText.setText(String.valueOf(corrValue));

                String titleText = getString(R.string.pref_corr_factor);
                if (preference.getKey().equals("pref_obd_corr_factor"))
                    titleText = getString(R.string.pref_obd_corr_factor);

                correctionFactorLabel.setText(titleText);

                alertDialog.setTitle(titleText)
                        .setView(correctionFactorDialog)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            // Saves the trimmed distance strings as typed, even when empty, and
                            // the factor parsed from the displayed text. The stored float is
                            // therefore whatever the watchers last showed; fields 1000 and 980
                            // store 1.0204082. The summary reuses the same text.
                            public void onClick(DialogInterface dialog, int which) {

                                String txtRealDistance = realDistance.getText().toString().trim();
                                String txtMeasuredDistance = measuredDistance.getText().toString().trim();

                                float corrFactorValue = Float.valueOf(correctionFactorText.getText().toString());

                                // save preferences before changing activity
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString(finalKeyDistReal, txtRealDistance);
                                editor.putString(finalKeyDistMeasured, txtMeasuredDistance);
                                editor.putFloat(preference.getKey(), corrFactorValue);
                                editor.apply();

                                // set summary to current correction value
                                preference.setSummary(correctionFactorText.getText().toString());
                            }
                        })
                        .setNegativeButton(R.string.dialog_cancel,
                                new DialogInterface.OnClickListener() {
                                    // Cancel only logs: the dialog closes and nothing is saved.
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int id) {
                                        logMessage("cancel");
                                    }

                                })
                        .setNeutralButton(R.string.dialog_default,
                                new DialogInterface.OnClickListener() {
                                    // Restores the same values the dialog falls back to when
                                    // nothing is stored: both distances "1000" and factor 1.0. The
                                    // summary is set by hand because this write does not pass
                                    // through handlePreferenceChange.
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int id) {
                                        logMessage("default");

                                        // save default values to preferences first
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putString(finalKeyDistReal, "1000");       // default real distance
                                        editor.putString(finalKeyDistMeasured, "1000");   // default measured distance
                                        editor.putFloat(preference.getKey(), 1.0f);  // default correction factor
                                        editor.apply();

                                        // set summary to current correction value
                                        preference.setSummary("1.0");
                                    }
                                });

                Dialog dialog = alertDialog.create();
                dialog.show();

                // focus the measured distance field and show the keyboard
                measuredDistance.requestFocus();
                // Focus goes to the measured distance, and setSelection at its text length puts
                // the cursor after the last digit, ready for editing.
                final int position = measuredDistance.getText().toString().length();
                measuredDistance.setSelection(position);

                // getWindow() can return null. The NullPointerException is caught and logged, so a
                // missing window costs only the automatic keyboard and the dialog stays open.
                try {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                } catch (NullPointerException e) {
                    logMessage("error showing keyboard: " + e);
                }

                // update correction factor for changing text field values
                measuredDistance.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {

                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    // Recomputes real / measured on each edit of the measured field. Empty or
                    // unparsable input shows "1.0". A measured value of 0 or below leaves the
                    // previous factor on screen, which avoids dividing by zero. Example: real 1000
                    // and measured 980 give 1000 / 980 = 1.0204082 as a float, and real 0 gives
                    // 0.0.
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        String txtRealDistance = realDistance.getText().toString().trim();
                        String txtMeasuredDistance = measuredDistance.getText().toString().trim();

                        if (txtRealDistance.equals("")) {
                            correctionFactorText.setText("1.0");
                            return;
                        }

                        if (txtMeasuredDistance.equals("")) {
                            correctionFactorText.setText("1.0");
                            return;
                        }

                        float fltRealDistanceVal;
                        float fltMeasuredDistanceVal;
                        try {
                            fltRealDistanceVal = Float.valueOf(txtRealDistance);
                            fltMeasuredDistanceVal = Float.valueOf(txtMeasuredDistance);
                        } catch (NumberFormatException e) {
                            // A partial number such as "." or "-" counts as empty.
                            correctionFactorText.setText("1.0");
                            return;
                        }

                        if (fltMeasuredDistanceVal > 0) {
                            float corrFactorValue = fltRealDistanceVal / fltMeasuredDistanceVal;
                            correctionFactorText.setText(String.valueOf(corrFactorValue));
                        }
                    }
                });

                // update correction factor for changing text field values
                realDistance.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {

                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    // Uses the same calculation as the measured field's watcher, so editing either
                    // distance refreshes the factor. Any change to these rules has to be made in
                    // both watchers.
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        String txtRealDistance = realDistance.getText().toString().trim();
                        String txtMeasuredDistance = measuredDistance.getText().toString().trim();

                        if (txtRealDistance.equals("")) {
                            correctionFactorText.setText("1.0");
                            return;
                        }

                        if (txtMeasuredDistance.equals("")) {
                            correctionFactorText.setText("1.0");
                            return;
                        }

                        float fltRealDistanceVal;
                        float fltMeasuredDistanceVal;
                        try {
                            fltRealDistanceVal = Float.valueOf(txtRealDistance);
                            fltMeasuredDistanceVal = Float.valueOf(txtMeasuredDistance);
                        } catch (NumberFormatException e) {
                            // A partial number such as "." or "-" counts as empty.
                            correctionFactorText.setText("1.0");
                            return;
                        }

                        if (fltMeasuredDistanceVal > 0) {
                            float corrFactorValue = fltRealDistanceVal / fltMeasuredDistanceVal;
                            correctionFactorText.setText(String.valueOf(corrFactorValue));
                        }
                    }
                });

                break;
            }

            // Unlike the correction dialog, this one saves nothing on OK: each control writes its
            // own key as soon as it changes. styleCsvOptions restores the checkbox and spinner
            // selections before any listener is attached, so restoring them does not go through
            // onErtfFormatChanged.
            case "pref_csv_options": {

                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // displays dialog with CSV options
                alertDialog = new AlertDialog.Builder(SettingsActivity.this, R.style.MyAlertDialogStyle);
                final ScrollView dialogLayout = (ScrollView) View.inflate(getApplicationContext(), R.layout.csv_options_dialog, null);

                final Spinner spinnerCsvSeparator = (Spinner) dialogLayout.findViewById(R.id.sp_csv_sep);
                final Spinner spinnerDistDecSep = (Spinner) dialogLayout.findViewById(R.id.sp_dist_dec_sep);
                final Spinner spinnerCoordDecSep = (Spinner) dialogLayout.findViewById(R.id.sp_coord_dec_sep);
                final Spinner spinnerCoordFormat = (Spinner) dialogLayout.findViewById(R.id.sp_coord_format);
                final CheckBox cbErtfFormat = (CheckBox) dialogLayout.findViewById(R.id.cb_ertf_format);
                final TextView lbFormat = (TextView) dialogLayout.findViewById(R.id.tv_ertf_format);

                // adjust look of CSV options depending on the ERTF format setting
                styleCsvOptions(preferences.getBoolean("pref_csv_ertf_format", false), dialogLayout, preferences);
                // With ERTF on, the spinners open locked as well as grey.
                spinnerCsvSeparator.setEnabled(!cbErtfFormat.isChecked());
                spinnerDistDecSep.setEnabled(!cbErtfFormat.isChecked());
                spinnerCoordDecSep.setEnabled(!cbErtfFormat.isChecked());
                spinnerCoordFormat.setEnabled(!cbErtfFormat.isChecked());

                // OK only closes the dialog. There is no cancel button, so changes made here stay
                // saved.
                alertDialog.setTitle(R.string.pref_title_csv_options)
                        .setView(dialogLayout)
                        .setPositiveButton(R.string.dialog_ok, (dialog, which) -> {
                            // changes are already saved
                        });

                Dialog dialogCsv = alertDialog.create();

                // After showing, tapping the ERTF label calls toggle(), which fires the checked
                // listener just as a tap on the box does. Each toggle then saves the flag and runs
                // styleCsvOptions again, which builds new adapters and reapplies the stored
                // spinner positions.
                dialogCsv.show();

                // toggle checkbox when clicking on its label
                lbFormat.setOnClickListener(v -> cbErtfFormat.toggle());

                // update display of dropdown options on checkbox selection
                cbErtfFormat.setOnCheckedChangeListener((compoundButton, isChecked)
                        -> onErtfFormatChanged(preferences, spinnerCsvSeparator, spinnerDistDecSep, spinnerCoordDecSep, spinnerCoordFormat, dialogLayout, compoundButton, isChecked));

                // save option changes after selection from spinner is made
                spinnerCsvSeparator.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Stores the item's position in its string array, not its text, so
                        // reordering pref_csv_separator would change what stored indexes mean. The
                        // same holds for the three spinners below.
                        preferences.edit().putInt("pref_csv_sep", i).apply();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                // save option changes after selection from spinner is made
                spinnerDistDecSep.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        preferences.edit().putInt("pref_csv_dist_dec_sep", i).apply();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                // save option changes after selection from spinner is made
                spinnerCoordDecSep.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // styleCsvOptions reads this key back with a default position of 1, where
                        // the other three spinners default to 0.
                        preferences.edit().putInt("pref_csv_coor_dec_sep", i).apply();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                // save option changes after selection from spinner is made
                spinnerCoordFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        preferences.edit().putInt("pref_csv_coor_format", i).apply();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                break;
            }

            // Builds the title dialog in code rather than inflating it: a vertical layout holding
            // the title field, a spacer view and the show-time checkbox.
            case "pref_app_title": {

                logMessage("Edit title selected");

                final SharedPreferences titlePreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                alertDialog = new AlertDialog.Builder(SettingsActivity.this, R.style.MyAlertDialogStyle);

                final LinearLayout titleDialogLayout = new LinearLayout(SettingsActivity.this);
                titleDialogLayout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                titleDialogLayout.setLayoutParams(lp);
                // The padding is MainActivity.dpToPx(16) on three sides and half that at the
                // bottom; the spacer reuses the same two values for its size.
                int padding = MainActivity.dpToPx(16);
                titleDialogLayout.setPadding(padding, padding, padding, padding/2);

                final EditText txtTitle = new EditText(SettingsActivity.this);
                // The field starts with the stored title, or the app name when none is stored, and
                // stays disabled while the show-time flag is on.
                txtTitle.setText(titlePreferences.getString("pref_app_title", getString(R.string.app_name)));

                final View paddingView = new View(SettingsActivity.this);
                LinearLayout.LayoutParams paddingParams = new LinearLayout.LayoutParams(padding, padding/2);
                paddingView.setLayoutParams(paddingParams);

                final CheckBox cbTitle = new CheckBox(SettingsActivity.this);
                cbTitle.setText(R.string.pref_show_current_time);
                boolean timeChecked = titlePreferences.getBoolean("pref_app_title_show_time", false);
                cbTitle.setChecked(timeChecked);

                if (timeChecked) {
                    txtTitle.setEnabled(false);
                }


                titleDialogLayout.addView(txtTitle);
                titleDialogLayout.addView(paddingView);
                titleDialogLayout.addView(cbTitle);


                // The only button is OK. Its SettingsDialogClickListener receives the field,
                // checkbox, preferences and preference, matching saveAppTitle's first four
                // parameters. Dismissing the dialog any other way saves nothing.
                alertDialog.setTitle(R.string.action_edit_title)
                        .setView(titleDialogLayout)
                        .setPositiveButton(R.string.dialog_ok, new SettingsDialogClickListener(SettingsActivity.this, txtTitle, cbTitle, titlePreferences, preference));

                Dialog titleDialog = alertDialog.create();
                titleDialog.show();

                // focus the title field and show the keyboard
                if(!timeChecked) {
                    // Focus, cursor placement and the keyboard are requested only when the field
                    // is enabled, so with show-time on the dialog opens without the keyboard.
                    txtTitle.requestFocus();

                    final int txtPos = txtTitle.getText().toString().length();
                    txtTitle.setSelection(txtPos);

                    try {
                        titleDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    } catch (NullPointerException e) {
                        logMessage("error showing keyboard: " + e);
                    }
                }

                // Attached after the initial setChecked, so opening the dialog does not run
                // updateEditTextState; only later changes do.
                cbTitle.setOnCheckedChangeListener((compoundButton, isChecked) -> updateEditTextState(txtTitle, compoundButton, isChecked));

                break;
            }
        }

        return false;
    }

    /**
     * Writes at info level under the tag "SettingsActivity". The calls come from dialog button
     * presses, keyboard errors and checkbox changes.
     */
    private static void logMessage(String text) {
        Log.i("SettingsActivity", text);
    }

    /**
     * Set up the {@link ActionBar}, if the API is available.
     */
    private void setupActionBar() {
        // getSupportActionBar() is null until a toolbar or action bar is installed, hence the
        // check. Callers run this after setSupportActionBar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        // Adds nothing to target, so no headers are shown and every setting comes from
        // loadPreferences.
        isSimplePreferences(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is chosen after super.onCreate but before setContentView, because a theme
        // affects only views inflated after it is set. nightMode records the choice for the
        // pref_night_mode handler.
        super.onCreate(savedInstanceState);

        // apply theme depending on night mode setting
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_night_mode", false)) {
            setTheme(R.style.AppTheme_Dark_NoActionBar);
            nightMode = true;
        } else {
            setTheme(R.style.AppTheme_Light_NoActionBar);
            nightMode = false;
        }
        setContentView(R.layout.activity_settings);
        // Installs the layout's toolbar as the support action bar, which setupActionBar needs in
        // order to show the Up button.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setupActionBar();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Preferences are added in onPostCreate, after onCreate has set the theme and content
        // view. A recreate after a night mode change runs both again on a new instance, so the
        // list is built afresh each time.
        super.onPostCreate(savedInstanceState);
        loadPreferences();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // All storage permission requests use code 111. An empty result array, as when the request
        // is interrupted, counts as denied. Denial unchecks write file, write CSV and roadbook mode,
        // and the cast requires pref_write_file to be a MyCheckBoxPreference.
        if(requestCode == 111)
            if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // permission denied: turn file writing off again
                MyCheckBoxPreference writeFilePref = (MyCheckBoxPreference) findPreference("pref_write_file");
                // setChecked does not invoke change listeners, so the pref_write_csv and roadbook
                // cases do not run here; each of the three boxes is cleared explicitly instead.
                writeFilePref.setChecked(false);
                ((CheckBoxPreference) findPreference("pref_write_csv")).setChecked(false);
                ((CheckBoxPreference) findPreference("pref_roadbook_mode")).setChecked(false);

                Toast.makeText(getApplicationContext(), "PERMISSION DENIED", Toast.LENGTH_LONG).show();
            }
    }

    /**
     * Settings are always shown as a single list.
     */
    private static boolean isSimplePreferences(Context context) {
        // Because this is constant true, loadPreferences never returns early and onIsMultiPane
        // always reports false.
        return true;
    }

    /**
     * Builds the screen in order. Each PreferenceCategory is added to the root screen just before
     * its XML file, so that file's preferences follow the heading. Listeners are wired only after
     * all five files are loaded, because findPreference finds only keys already on the screen.
     */
    private void loadPreferences() {
        if (!isSimplePreferences(this)) {
            return;
        }
        // pref_general comes first and gets no category heading of its own.
        addPreferencesFromResource(R.xml.pref_general);
        PreferenceCategory catRoadbook = new PreferenceCategory(this);
        catRoadbook.setTitle(R.string.pref_header_roadbook);
        this.getPreferenceScreen().addPreference(catRoadbook);
        addPreferencesFromResource(R.xml.pref_roadbook);
        PreferenceCategory catUnits = new PreferenceCategory(this);
        catUnits.setTitle(R.string.pref_header_units);
        this.getPreferenceScreen().addPreference(catUnits);
        addPreferencesFromResource(R.xml.pref_units);
        PreferenceCategory catButtons = new PreferenceCategory(this);
        catButtons.setTitle(R.string.pref_header_buttons);
        this.getPreferenceScreen().addPreference(catButtons);
        addPreferencesFromResource(R.xml.pref_buttons);
        PreferenceCategory catHeadphones = new PreferenceCategory(this);
        catHeadphones.setTitle(R.string.pref_header_headphones);
        this.getPreferenceScreen().addPreference(catHeadphones);
        addPreferencesFromResource(R.xml.pref_headphones);
        // Each initPreferenceValue call runs handlePreferenceChange once with the stored value, so
        // titles, summaries and the CSV/roadbook link reflect saved state. pref_write_csv stays
        // ahead of pref_roadbook_mode; swapping them would let roadbook mode re-enable CSV instead
        // of CSV clearing roadbook mode.
        initPreferenceValue(findPreference("pref_imperial_units"));
        initPreferenceValue(findPreference("pref_write_file"));
        initPreferenceValue(findPreference("pref_write_csv"));
        findPreference("pref_night_mode").setOnPreferenceChangeListener(changeListener);
        initPreferenceValue(findPreference("pref_roadbook_mode"));
        initPreferenceValue(findPreference("pref_layout"));
        initPreferenceValue(findPreference("pref_extra_info"));
        initPreferenceValue(findPreference("pref_plus_minus_amount"));
        initPreferenceValue(findPreference("pref_app_title"));
        // The two correction factors get both a click listener, which opens the editing dialog,
        // and, through initPreferenceValue, a change listener that sets their summary from the
        // stored float at load.
        findPreference("pref_corr_factor").setOnPreferenceClickListener(clickListener);
        initPreferenceValue(findPreference("pref_corr_factor"));
        findPreference("pref_obd_corr_factor").setOnPreferenceClickListener(clickListener);
        initPreferenceValue(findPreference("pref_obd_corr_factor"));
        findPreference("pref_csv_options").setOnPreferenceClickListener(clickListener);
        // The CSV options entry gets only a click listener, and " ..." is appended to its resource
        // title.
        findPreference("pref_csv_options").setTitle(getString(R.string.pref_title_csv_options) + " ...");
        // The app title's summary was already set from the stored title by initPreferenceValue
        // above; this adds the click handling that opens the title dialog.
        findPreference("pref_app_title").setOnPreferenceClickListener(clickListener);
    }

    @Override
    public boolean onIsMultiPane() {
        // Two panes only on extra-large screens and only when simple preferences are off; since
        // isSimplePreferences is constant true, this is always false.
        return isXLargeScreen(this) && !isSimplePreferences(this);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // For the home item the superclass gets the first chance, and NavUtils navigates to the
        // parent activity only if the superclass did not handle it; either way the item counts as
        // handled. Other items go to the superclass unchanged.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            if (!super.onMenuItemSelected(featureId, item)) {
                NavUtils.navigateUpFromSameTask(this);
            }
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity with RESULT_OK and an empty Intent, giving the caller a
        // success result without extra data.
        int id = item.getItemId();
        if (id == android.R.id.home) {

            setResult(RESULT_OK, new Intent());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Restyles the CSV dialog for the current theme and ERTF state, then restores the stored
     * selections. Views are looked up by id inside layoutCsv, so any inflated csv_options_dialog
     * works. Night mode decides label colour, spinner tint and adapter layouts. ERTF on then
     * overrides the labels and tint and replaces the adapters with the disabled item layout, while
     * the ERTF label keeps its theme colour.
     */
    private void styleCsvOptions(boolean isErtfFormatChecked, ScrollView layoutCsv, SharedPreferences preferences) {
        final CheckBox cbErtfFormat = (CheckBox) layoutCsv.findViewById(R.id.cb_ertf_format);
        final Spinner spinnerCsvSeparator = (Spinner) layoutCsv.findViewById(R.id.sp_csv_sep);
        final Spinner spinnerDistDecSep = (Spinner) layoutCsv.findViewById(R.id.sp_dist_dec_sep);
        final Spinner spinnerCoordDecSep = (Spinner) layoutCsv.findViewById(R.id.sp_coord_dec_sep);
        final Spinner spinnerCoordFormat = (Spinner) layoutCsv.findViewById(R.id.sp_coord_format);
        final TextView lbFormat = (TextView) layoutCsv.findViewById(R.id.tv_ertf_format);
        final TextView lbSeparator = (TextView) layoutCsv.findViewById(R.id.tv_csv_sep);
        final TextView lbDist = (TextView) layoutCsv.findViewById(R.id.tv_dist);
        final TextView lbDistDecSep = (TextView) layoutCsv.findViewById(R.id.tv_dist_dec_sep);
        final TextView lbCoord = (TextView) layoutCsv.findViewById(R.id.tv_coord);
        final TextView lbCoordDecSep = (TextView) layoutCsv.findViewById(R.id.tv_coord_dec_sep);
        final TextView lbCoordFormat = (TextView) layoutCsv.findViewById(R.id.tv_format);

        // apply theme to layout for selected state changes
        ArrayAdapter<CharSequence> adapterCsvSeparator;
        ArrayAdapter<CharSequence> adapterDecSeparator;
        ArrayAdapter<CharSequence> adapterCoordFormat;
        if (preferences.getBoolean("pref_night_mode", false)) {
            lbFormat.setTextColor(getResources().getColor(R.color.colorPrimaryTextDark));
            lbSeparator.setTextColor(getResources().getColor(R.color.colorPrimaryTextDark));
            lbDist.setTextColor(getResources().getColor(R.color.colorPrimaryTextDark));
            lbDistDecSep.setTextColor(getResources().getColor(R.color.colorPrimaryTextDark));
            lbCoord.setTextColor(getResources().getColor(R.color.colorPrimaryTextDark));
            lbCoordDecSep.setTextColor(getResources().getColor(R.color.colorPrimaryTextDark));
            lbCoordFormat.setTextColor(getResources().getColor(R.color.colorPrimaryTextDark));
            spinnerCsvSeparator.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimaryTextDark), PorterDuff.Mode.SRC_ATOP);
            spinnerDistDecSep.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimaryTextDark), PorterDuff.Mode.SRC_ATOP);
            spinnerCoordDecSep.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimaryTextDark), PorterDuff.Mode.SRC_ATOP);
            spinnerCoordFormat.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimaryTextDark), PorterDuff.Mode.SRC_ATOP);

            //adapters for spinners
            adapterCsvSeparator = ArrayAdapter.createFromResource(getApplicationContext(),
                    R.array.pref_csv_separator, R.layout.spinner_item_dark);

            adapterDecSeparator = ArrayAdapter.createFromResource(getApplicationContext(),
                    R.array.pref_dec_separator, R.layout.spinner_item_dark);

            adapterCoordFormat = ArrayAdapter.createFromResource(getApplicationContext(),
                    R.array.pref_coord_format, R.layout.spinner_item_dark);

            // Specify the layout to use when the list of choices appears
            adapterCsvSeparator.setDropDownViewResource(R.layout.spinner_item);
            // In dark mode the closed spinner uses spinner_item_dark and its dropdown uses
            // spinner_item; the light branch swaps the two.
            adapterDecSeparator.setDropDownViewResource(R.layout.spinner_item);
            adapterCoordFormat.setDropDownViewResource(R.layout.spinner_item);

        } else {
            lbFormat.setTextColor(getResources().getColor(R.color.colorPrimaryText));
            lbSeparator.setTextColor(getResources().getColor(R.color.colorPrimaryText));
            lbDist.setTextColor(getResources().getColor(R.color.colorPrimaryText));
            lbDistDecSep.setTextColor(getResources().getColor(R.color.colorPrimaryText));
            lbCoord.setTextColor(getResources().getColor(R.color.colorPrimaryText));
            lbCoordDecSep.setTextColor(getResources().getColor(R.color.colorPrimaryText));
            lbCoordFormat.setTextColor(getResources().getColor(R.color.colorPrimaryText));
            spinnerCsvSeparator.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimaryText), PorterDuff.Mode.SRC_ATOP);
            spinnerDistDecSep.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimaryText), PorterDuff.Mode.SRC_ATOP);
            spinnerCoordDecSep.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimaryText), PorterDuff.Mode.SRC_ATOP);
            spinnerCoordFormat.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimaryText), PorterDuff.Mode.SRC_ATOP);

            //adapters for spinners
            adapterCsvSeparator = ArrayAdapter.createFromResource(getApplicationContext(),
                    R.array.pref_csv_separator, R.layout.spinner_item);

            adapterDecSeparator = ArrayAdapter.createFromResource(getApplicationContext(),
                    R.array.pref_dec_separator, R.layout.spinner_item);

            adapterCoordFormat = ArrayAdapter.createFromResource(getApplicationContext(),
                    R.array.pref_coord_format, R.layout.spinner_item);

            // Specify the layout to use when the list of choices appears
            adapterCsvSeparator.setDropDownViewResource(R.layout.spinner_item_dark);
            adapterDecSeparator.setDropDownViewResource(R.layout.spinner_item_dark);
            adapterCoordFormat.setDropDownViewResource(R.layout.spinner_item_dark);
        }

        // select different layouts depending on checkbox state
        if (isErtfFormatChecked) {
            // Overrides the theme colours set above for every label except lbFormat, which belongs
            // to the ERTF checkbox that stays usable.
            lbSeparator.setTextColor(getResources().getColor(R.color.colorDisabledText));
            lbDist.setTextColor(getResources().getColor(R.color.colorDisabledText));
            lbDistDecSep.setTextColor(getResources().getColor(R.color.colorDisabledText));
            lbCoord.setTextColor(getResources().getColor(R.color.colorDisabledText));
            lbCoordDecSep.setTextColor(getResources().getColor(R.color.colorDisabledText));
            lbCoordFormat.setTextColor(getResources().getColor(R.color.colorDisabledText));
            spinnerCsvSeparator.getBackground().setColorFilter(getResources().getColor(R.color.colorSecondaryText), PorterDuff.Mode.SRC_ATOP);
            spinnerDistDecSep.getBackground().setColorFilter(getResources().getColor(R.color.colorSecondaryText), PorterDuff.Mode.SRC_ATOP);
            spinnerCoordDecSep.getBackground().setColorFilter(getResources().getColor(R.color.colorSecondaryText), PorterDuff.Mode.SRC_ATOP);
            spinnerCoordFormat.getBackground().setColorFilter(getResources().getColor(R.color.colorSecondaryText), PorterDuff.Mode.SRC_ATOP);

            // reset adapters with disabled color item layout
            adapterCsvSeparator = ArrayAdapter.createFromResource(getApplicationContext(),
                    R.array.pref_csv_separator, R.layout.spinner_item_disabled);

            adapterDecSeparator = ArrayAdapter.createFromResource(getApplicationContext(),
                    R.array.pref_dec_separator, R.layout.spinner_item_disabled);

            adapterCoordFormat = ArrayAdapter.createFromResource(getApplicationContext(),
                    R.array.pref_coord_format, R.layout.spinner_item_disabled);
        }

        // set adapters to spinners
        spinnerCsvSeparator.setAdapter(adapterCsvSeparator);
        // Both decimal separator spinners share adapterDecSeparator because they list the same
        // pref_dec_separator array.
        spinnerDistDecSep.setAdapter(adapterDecSeparator);
        spinnerCoordDecSep.setAdapter(adapterDecSeparator);
        spinnerCoordFormat.setAdapter(adapterCoordFormat);

        // default selection for elements
        cbErtfFormat.setChecked(preferences.getBoolean("pref_csv_ertf_format", false));
        // Selections are applied after setAdapter because setting an adapter resets a spinner's
        // selection. The checkbox line above matches the stored flag; when called from
        // onErtfFormatChanged that flag was just saved, so the box already has this state and
        // setChecked fires no further callback.
        spinnerCsvSeparator.setSelection(preferences.getInt("pref_csv_sep", 0));
        spinnerDistDecSep.setSelection(preferences.getInt("pref_csv_dist_dec_sep", 0));
        spinnerCoordDecSep.setSelection(preferences.getInt("pref_csv_coor_dec_sep", 1));
        spinnerCoordFormat.setSelection(preferences.getInt("pref_csv_coor_format", 0));
    }

    /**
     * Called when the app title dialog is confirmed; saves the entered title.
     */
    public void onAppTitleDialogConfirmed(EditText editText, CheckBox cb, SharedPreferences preferences, Preference preference, DialogInterface dialogInterface, int i) {
        // Public entry for the title dialog's OK action; the blank-title fallback and both writes
        // happen in saveAppTitle.
        saveAppTitle(editText, cb, preferences, preference, dialogInterface, i);
    }
}
