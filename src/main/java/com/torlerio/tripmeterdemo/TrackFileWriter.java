package com.torlerio.tripmeterdemo;

import android.os.Environment;

/********************************************************************
* Track file writer.
********************************************************************/
public class TrackFileWriter {

    /****************************************************************
    * Get the directory of the track files.
    * @return Path of the track directory on external storage
    ****************************************************************/
    public static String getTrackDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Tracks";
    }
}
