package com.torlerio.tripmeterdemo;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.widget.CheckBox;
import android.widget.EditText;

/********************************************************************
* OK listener of the app title dialog.
********************************************************************/
public class SettingsDialogClickListener implements DialogInterface.OnClickListener {

    private final SettingsActivity activity;
    private final EditText editText;
    private final CheckBox checkBox;
    private final SharedPreferences preferences;
    private final Preference preference;

    public SettingsDialogClickListener(SettingsActivity activity, EditText editText, CheckBox checkBox, SharedPreferences preferences, Preference preference) {
        this.activity = activity;
        this.editText = editText;
        this.checkBox = checkBox;
        this.preferences = preferences;
        this.preference = preference;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.onAppTitleDialogConfirmed(editText, checkBox, preferences, preference, dialogInterface, i);
    }
}
