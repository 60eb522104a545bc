package com.torlerio.tripmeterdemo;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

/********************************************************************
* Check box preference of the file writing setting.
********************************************************************/
public class MyCheckBoxPreference extends CheckBoxPreference {

    public MyCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
