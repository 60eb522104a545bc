package com.torlerio.tripmeterdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FilesActivityTest {

    static final String GPX = "tripmaster_2024-05-01_10-20-30.gpx";
    static final String CSV = "tripmaster_2024-05-02_08-00-05.csv";
    File dir;

    @Before
    public void setUp() {
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        dir = new File(TrackFileWriter.getTrackDirectory());
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
    }

    /** Opens the files screen from the main screen's menu, as a user does. */
    static FilesActivity openFiles() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_files);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(FilesActivity.class, intent).setup().get();
    }

    static View row(FilesActivity activity, int position) {
        ListView list = activity.findViewById(R.id.list);
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    void writeTracks() throws IOException {
        write(new File(dir, GPX), new String(new char[2560]).replace('\0', 'x'));
        write(new File(dir, CSV), "a;b\n");
        write(new File(dir, "notes.txt"), "n");
    }

    @Test
    public void listShowsNewestFirstWithDateTimeNameSizeAndMapLink() throws IOException {
        writeTracks();
        FilesActivity activity = openFiles();
        ListView list = activity.findViewById(R.id.list);

        assertEquals(3, list.getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_list_msg).getVisibility());

        View csv = row(activity, 0);
        assertEquals(CSV, text(csv, R.id.filename));
        assertEquals("May 2, 2024, 8:00:05 AM", text(csv, R.id.date));
        assertEquals("0.0 kB", text(csv, R.id.filesize));
        assertEquals(View.GONE, csv.findViewById(R.id.show_map).getVisibility());

        View gpx = row(activity, 1);
        assertEquals(GPX, text(gpx, R.id.filename));
        assertEquals("May 1, 2024, 10:20:30 AM", text(gpx, R.id.date));
        assertEquals("2.5 kB", text(gpx, R.id.filesize));
        assertEquals(View.VISIBLE, gpx.findViewById(R.id.show_map).getVisibility());
        assertTrue(((TextView) gpx.findViewById(R.id.filename)).getCurrentTextColor()
                != ((TextView) csv.findViewById(R.id.filename)).getCurrentTextColor());

        // A name that does not parse is shown as it is
        View notes = row(activity, 2);
        assertEquals("notes.txt", text(notes, R.id.filename));
        assertEquals("notes.txt", text(notes, R.id.date));
    }

    @Test
    public void missingOrEmptyFolderShowsTheEmptyListMessage() {
        FilesActivity missing = openFiles();
        assertEquals(View.VISIBLE, missing.findViewById(R.id.empty_list_msg).getVisibility());

        dir.mkdirs();
        FilesActivity empty = openFiles();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_list_msg).getVisibility());
    }

    @Test
    public void sendSharesTheSelectedFilesThroughTheProvider() throws IOException {
        writeTracks();
        FilesActivity activity = openFiles();
        ListView list = activity.findViewById(R.id.list);

        // Nothing selected: nothing is sent
        shadowOf(activity).clickMenuItem(R.id.action_send);
        assertNull(shadowOf(activity).getNextStartedActivity());

        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        shadowOf(activity).clickMenuItem(R.id.action_send);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertEquals("content", uris.get(0).getScheme());
        try (InputStream csv = activity.getContentResolver().openInputStream(uris.get(0));
                InputStream gpx = activity.getContentResolver().openInputStream(uris.get(1))) {
            assertArrayEquals("a;b\n".getBytes(), csv.readAllBytes());
            assertEquals(2560, gpx.readAllBytes().length);
        }
    }

    @Test
    public void deleteAsksThenDeletesTheSelectedFilesAndRows() throws IOException {
        writeTracks();
        FilesActivity activity = openFiles();
        ListView list = activity.findViewById(R.id.list);
        list.setItemChecked(0, true);
        list.setItemChecked(2, true);

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        AlertDialog no = (AlertDialog) ShadowDialog.getLatestDialog();
        no.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(dir, CSV).exists());
        assertEquals(3, list.getCount());

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        AlertDialog yes = (AlertDialog) ShadowDialog.getLatestDialog();
        yes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(dir, CSV).exists());
        assertFalse(new File(dir, "notes.txt").exists());
        assertTrue(new File(dir, GPX).exists());
        assertEquals(1, list.getCount());

        // a file that can no longer be deleted shows the error and keeps its row
        list.setItemChecked(0, true);
        new File(dir, GPX).delete();
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getCount());
    }
}
