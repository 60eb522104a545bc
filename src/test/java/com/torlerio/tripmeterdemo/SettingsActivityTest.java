/*
 * Drives the settings screen under Robolectric the way a user would. Each test opens it from the
 * main screen's menu, then taps preference rows, picks list entries and presses dialog buttons
 * through the helpers. It checks both the shown titles and summaries and the values written to the
 * default shared preferences. The helpers share the controller, activity and prefs fields that
 * openSettings fills, so openSettings has to run first in each test. tap, choose and press idle
 * the main looper after their click, so posted work such as listeners and dialogs has run before
 * the next assertion.
 */
package com.torlerio.tripmeterdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Filled by openSettings and kept so a test can read controller.get() after the activity is
     * recreated, when the activity field still points to the first instance.
     */
    ActivityController<SettingsActivity> controller;
    SettingsActivity activity;
    /**
     * The default shared preferences, where the preference screen stores what the taps change; the
     * tests read saved values from here.
     */
    SharedPreferences prefs;

    /** Opens the settings from the main screen's menu, as a user does. */
    void openSettings() {
        // setupActivity takes the main activity through create, start and resume, so its options
        // menu exists before the click.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The menu item starts the settings for a result; its intent is reused so the settings
        // open exactly as the app starts them.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // setup() brings the settings to a resumed, visible state, which fills the preference list
        // that tap walks.
        controller = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup();
        activity = controller.get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * Looks a preference up by key in the activity's hierarchy; tap compares list rows against it
     * by identity.
     */
    Preference pref(String key) {
        return activity.findPreference(key);
    }

    /** Taps a preference's row in the list. */
    void tap(String key) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The adapter's items are the Preference objects themselves, so an identity check
            // finds the row, and a category counts as a row of its own.
            if (adapter.getItem(i) == pref(key)) {
                list.performItemClick(null, i, adapter.getItemId(i));
                // Idling runs what the click posted, such as change listeners or a dialog being
                // shown, before the caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A missing key, or a preference that is not in the list, fails the test here instead of
        // nothing being clicked.
        throw new AssertionError("no row " + key);
    }

    /** Taps a list preference's row and picks an entry in its dialog. */
    void choose(String key, int entry) {
        tap(key);
        // The entry index serves as both position and id; on the plus/minus amount, index 1 is the
        // entry whose value is "25", as the first test checks.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, entry, entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    AlertDialog dialog() {
        // Returns the most recently shown dialog, so it must be called after the tap that opened
        // it; the cast expects an AppCompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    void press(int button) {
        // button is one of the DialogInterface BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL
        // constants.
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsPreferencesUnderHeadersWithSummariesAndTitles() {
        openSettings();
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = activity.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Preference p = (Preference) adapter.getItem(i);
            // Categories are recorded by title and other preferences by key, so one list can show
            // that each preference sits under its header.
            rows.add(p instanceof PreferenceCategory ? p.getTitle().toString() : p.getKey());
        }
        // indexOf gives -1 for a missing row, so the "+ 1" equalities also fail when a header or
        // key is absent, while the "<" checks only fix the order.
        assertTrue(rows.indexOf("pref_app_title") < rows.indexOf("Roadbook"));
        assertEquals(rows.indexOf("Roadbook") + 1, rows.indexOf("pref_roadbook_mode"));
        assertEquals(rows.indexOf("Units") + 1, rows.indexOf("pref_imperial_units"));
        assertTrue(rows.indexOf("Buttons") < rows.indexOf("pref_plus_minus_amount"));
        assertEquals(rows.indexOf("Headphones") + 1, rows.indexOf("pref_volume_sets_distance"));
        assertEquals("Normal", pref("pref_layout").getSummary());
        assertEquals("Trip Meter Demo", pref("pref_app_title").getSummary());
        assertEquals("1.0", pref("pref_corr_factor").getSummary());
        assertEquals("CSV options ...", pref("pref_csv_options").getTitle());

        // Switching to imperial units retitles three preferences at once; tapping again brings
        // back the metric titles, checked on one of them.
        tap("pref_imperial_units");
        assertEquals(activity.getString(R.string.pref_switch_units_imperial), pref("pref_switch_units").getTitle());
        assertEquals(activity.getString(R.string.pref_three_decimals_imperial), pref("pref_three_decimals").getTitle());
        assertEquals(activity.getString(R.string.pref_plus_minus_amount_ft), pref("pref_plus_minus_amount").getTitle());
        tap("pref_imperial_units");
        assertEquals(activity.getString(R.string.pref_switch_units_metric), pref("pref_switch_units").getTitle());

        choose("pref_plus_minus_amount", 1);
        assertEquals("25", prefs.getString("pref_plus_minus_amount", null));
        assertEquals("25", pref("pref_plus_minus_amount").getSummary());
        // The chosen amount is written into the titles of the three preferences that depend on it.
        assertEquals("Hide the +25/−25 buttons", pref("pref_hide_plus_minus").getTitle());
        assertEquals("+25/−25 also changes the total distance", pref("pref_plus_minus_total").getTitle());
        assertEquals("Volume keys change the distance by 25", pref("pref_volume_sets_distance").getTitle());
        // Index 1 of the layout list is labelled Large, and that label becomes the summary.
        choose("pref_layout", 1);
        assertEquals("Large", pref("pref_layout").getSummary());
    }

    @Test
    public void fileWritingAsksForStorageAndKeepsRoadbookWithCsv() {
        openSettings();
        // Tapping write file asks for the storage permission, and the box is already checked while
        // the request is open.
        tap("pref_write_file");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(((CheckBoxPreference) pref("pref_write_file")).isChecked());

        // denied: write file is turned off again
        activity.onRequestPermissionsResult(111, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        // The denial is fed in directly with request code 111; afterwards both the box and the
        // stored value are false again.
        assertFalse(((CheckBoxPreference) pref("pref_write_file")).isChecked());
        assertFalse(prefs.getBoolean("pref_write_file", true));

        // Granted in advance, so no permission request is open during the roadbook and CSV taps
        // below.
        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap("pref_roadbook_mode");
        assertTrue(prefs.getBoolean("pref_roadbook_mode", false));
        // Switching roadbook mode on also switches CSV writing on, both in storage and on screen.
        assertTrue(prefs.getBoolean("pref_write_csv", false));
        assertTrue(((CheckBoxPreference) pref("pref_write_csv")).isChecked());

        tap("pref_write_csv");
        // The link runs the other way too: switching CSV off turns roadbook mode off, so they are
        // not left as roadbook on with CSV off.
        assertFalse(prefs.getBoolean("pref_write_csv", true));
        assertFalse(prefs.getBoolean("pref_roadbook_mode", true));
        assertFalse(((CheckBoxPreference) pref("pref_roadbook_mode")).isChecked());
    }

    static boolean isLight(Activity activity) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value; a theme that does not
        // define the attribute leaves data at 0 and reads as dark.
        activity.getTheme().resolveAttribute(R.attr.isLightTheme, value, true);
        return value.data != 0;
    }

    @Test
    public void nightModeRecreatesTheScreenDarkAndTheOtherScreensFollow() {
        openSettings();
        assertTrue(isLight(activity));
        tap("pref_night_mode");
        assertTrue(prefs.getBoolean("pref_night_mode", false));

        // the screen was made anew, dark
        assertTrue(controller.get() != activity);
        assertFalse(isLight(controller.get()));
        // Another screen opened after the change is dark as well.
        assertFalse(isLight(FilesActivityTest.openFiles()));
    }

    String text(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    void type(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }

    @Test
    public void correctionFactorDialogSavesResetsAndKeeps() {
        openSettings();
        tap("pref_corr_factor");
        assertEquals("Real distance (m)", text(R.id.tv_dist_real));
        assertEquals("1000", text(R.id.et_distance_real));
        type(R.id.et_distance_measured, "980");
        // The factor is real over measured and updates as the field changes: 1000 / 980 ≈ 1.0204.
        assertEquals(1.0204f, Float.parseFloat(text(R.id.tv_corr_factor)), 0.0001f);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("980", prefs.getString("pref_dist_measured", null));
        assertEquals("1000", prefs.getString("pref_dist_real", null));
        assertEquals(1.0204f, prefs.getFloat("pref_corr_factor", 0), 0.0001f);
        // The summary shows the same text as the dialog's factor field.
        assertEquals(text(R.id.tv_corr_factor), pref("pref_corr_factor").getSummary());

        // Cancel keeps the values; an emptied distance shows 1.0
        tap("pref_corr_factor");
        // Reopening the dialog shows the measured distance that was saved.
        assertEquals("980", text(R.id.et_distance_measured));
        type(R.id.et_distance_measured, "");
        // An empty field makes the factor fall back to 1.0 instead of dividing.
        assertEquals("1.0", text(R.id.tv_corr_factor));
        // a partial number counts as empty in either field
        type(R.id.et_distance_measured, ".");
        assertEquals("1.0", text(R.id.tv_corr_factor));
        type(R.id.et_distance_real, "-");
        assertEquals("1.0", text(R.id.tv_corr_factor));
        press(DialogInterface.BUTTON_NEGATIVE);
        // Cancel keeps the stored 980 even though the field was edited.
        assertEquals("980", prefs.getString("pref_dist_measured", null));

        // an emptied real distance shows 1.0 too, and OK saves it
        tap("pref_corr_factor");
        type(R.id.et_distance_real, "");
        assertEquals("1.0", text(R.id.tv_corr_factor));
        press(DialogInterface.BUTTON_POSITIVE);
        // With the real distance emptied, OK stores a factor of 1.0, and closing the dialog does
        // not finish the settings screen.
        assertEquals(1.0f, prefs.getFloat("pref_corr_factor", 0), 0);
        assertFalse(activity.isFinishing());

        tap("pref_corr_factor");
        // Neutral resets: the measured distance goes back to 1000, the factor to 1.0, and the
        // summary to "1.0".
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("1000", prefs.getString("pref_dist_measured", null));
        assertEquals(1.0f, prefs.getFloat("pref_corr_factor", 0), 0);
        assertEquals("1.0", pref("pref_corr_factor").getSummary());

        // the OBD factor has its own keys, and imperial units label the distances in ft
        tap("pref_imperial_units");
        tap("pref_obd_corr_factor");
        // The labels take their unit from the imperial setting switched on just before.
        assertEquals("Measured distance (ft)", text(R.id.tv_dist_measured));
        type(R.id.et_distance_real, "500");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("500", prefs.getString("pref_obd_dist_real", null));
        // 500 / 1000 = 0.5, with the OBD measured distance left at 1000; the plain factor stays
        // 1.0 because it has separate keys.
        assertEquals(0.5f, prefs.getFloat("pref_obd_corr_factor", 0), 0.0001f);
        assertEquals(1.0f, prefs.getFloat("pref_corr_factor", 0), 0);
    }

    @Test
    public void csvOptionsAreSavedAtOnceAndErtfDisablesTheSpinners() {
        openSettings();
        tap("pref_csv_options");
        Spinner separator = dialog().findViewById(R.id.sp_csv_sep);
        Spinner coordinates = dialog().findViewById(R.id.sp_coord_format);
        // The coordinate decimal separator starts at position 1 before any choice is made.
        assertEquals(1, ((Spinner) dialog().findViewById(R.id.sp_coord_dec_sep)).getSelectedItemPosition());

        separator.setSelection(2);
        coordinates.setSelection(1);
        // Spinner selections reach their listeners through the main looper, so idling is needed
        // before the saved ints are read; the -1 defaults make a missing key fail.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, prefs.getInt("pref_csv_sep", -1));
        assertEquals(1, prefs.getInt("pref_csv_coor_format", -1));

        CheckBox ertf = dialog().findViewById(R.id.cb_ertf_format);
        // Clicking the label beside the box toggles it, saves the value at once and greys out the
        // spinners and their labels.
        dialog().findViewById(R.id.tv_ertf_format).performClick();
        assertTrue(ertf.isChecked());
        assertTrue(prefs.getBoolean("pref_csv_ertf_format", false));
        assertFalse(separator.isEnabled());
        assertFalse(coordinates.isEnabled());
        int grey = activity.getResources().getColor(R.color.colorDisabledText);
        assertEquals(grey, ((TextView) dialog().findViewById(R.id.tv_csv_sep)).getCurrentTextColor());

        // Clicking the box itself turns the format off again; the spinners come back with the
        // separator still at position 2.
        ertf.performClick();
        assertFalse(prefs.getBoolean("pref_csv_ertf_format", true));
        assertTrue(separator.isEnabled());
        assertTrue(grey != ((TextView) dialog().findViewById(R.id.tv_csv_sep)).getCurrentTextColor());
        assertEquals(2, separator.getSelectedItemPosition());
    }

    /**
     * Depth-first search in child order: returns the view itself if it matches, else the first
     * match among its descendants, else null. Callers rely on the first match being the field they
     * want.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void appTitleIsSavedAndBlankFallsBackToTheAppName() {
        openSettings();
        tap("pref_app_title");
        View content = dialog().getWindow().getDecorView();
        // The dialog's views are reached through its window's decor view; ticking the box sets the
        // show-time flag checked below.
        find(content, EditText.class).setText("Rally 2024");
        find(content, CheckBox.class).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Rally 2024", prefs.getString("pref_app_title", null));
        assertTrue(prefs.getBoolean("pref_app_title_show_time", false));
        assertEquals("Rally 2024", pref("pref_app_title").getSummary());

        tap("pref_app_title");
        // A title of spaces only counts as blank, and OK then stores the app name instead.
        find(dialog().getWindow().getDecorView(), EditText.class).setText("   ");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Trip Meter Demo", prefs.getString("pref_app_title", null));
        assertEquals("Trip Meter Demo", pref("pref_app_title").getSummary());
    }

    @Test
    public void upFinishesWithResultOk() {
        openSettings();
        // The home (up) item finishes the settings with RESULT_OK, the result the main screen's
        // request receives.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
