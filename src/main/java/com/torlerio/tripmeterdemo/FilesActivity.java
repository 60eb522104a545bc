/*
 * Lists the files in the track directory with later timestamps first, lets the user tick several
 * of them, and sends or deletes the ticked ones from the options menu. onCreate picks the light or
 * dark theme and records it in darkTheme before showFileList builds the adapter, because each
 * row's filename color reads that flag. Each row parses its filename back into a date for display
 * and shows a map button only for gpx files, which opens MapActivity with the full path. Sending
 * and deleting both read the list view's checked positions and rebuild the same directory path
 * that showFileList listed.
 */
package com.torlerio.tripmeterdemo;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/********************************************************************
* Files activity.
********************************************************************/
public class FilesActivity extends AppCompatActivity {

    /**
     * Built only when the directory listing succeeds; the delete dialog removes entries through it
     * so the list refreshes without listing the directory again.
     */
    ArrayAdapter<String> adapter;
    ListView listView;
    /**
     * Set in onCreate before showFileList runs; getView reads it to choose between the dark and
     * light filename colors.
     */
    boolean darkTheme;

    /****************************************************************
    * Display the list of track files.
    ****************************************************************/
    private void showFileList() {
        listView = (ListView) findViewById(R.id.list);
        // Multiple choice mode is what lets getCheckedItemPositions in onOptionsItemSelected
        // report several ticked rows at once.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // File.list returns null when the path is not a readable directory, which leaves the list
        // without an adapter and shows the empty message below.
        String[] fileList = new File(TrackFileWriter.getTrackDirectory()).list();

        if (fileList != null) {
            final ArrayList<String> files = new ArrayList<>(Arrays.asList(fileList));
            // Reverse natural order on the names; since names share a prefix followed by a
            // yyyy-MM-dd_HH-mm-ss stamp, the newest track of each prefix comes first.
            Collections.sort(files, Collections.reverseOrder());
            // ArrayAdapter keeps this same files list as its backing data, so a later
            // adapter.remove also removes the name from files, which getView indexes by position.
            adapter = new ArrayAdapter<String>(this, R.layout.list_item, R.id.date, files) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // The superclass inflates or reuses the row and writes the plain name into
                    // R.id.date; the code below overwrites that text with a formatted date when
                    // the name parses.
                    View view = super.getView(position, convertView, parent);
                    TextView tv_date = (TextView) view.findViewById(R.id.date);
                    TextView tv_name = (TextView) view.findViewById(R.id.filename);
                    TextView tv_size = (TextView) view.findViewById(R.id.filesize);
                    TextView tv_map = (TextView) view.findViewById(R.id.show_map);

                    final String name = files.get(position);
                    // The size is read from disk each time a row is bound, not cached; File.length
                    // gives 0 for a file that no longer exists.
                    long bytes = new File(TrackFileWriter.getTrackDirectory() + "/" + name).length();
                    // Example: 3584 bytes gives 3584 / 1024.0 = 3.5, shown as "3.5 kB" with the
                    // decimal separator of the default locale.
                    String filesize = String.format(Locale.getDefault(), "%.1f kB", (float) (bytes / 1024.0));

                    // The quoted literal parts make the parser demand the exact prefix and
                    // extension, so only names written in this pattern yield a date; Locale.US
                    // keeps digit parsing independent of the device locale.
                    SimpleDateFormat fmt_gpx = new SimpleDateFormat("'tripmaster'_yyyy-MM-dd_HH-mm-ss'.gpx'", Locale.US);
                    SimpleDateFormat fmt_csv = new SimpleDateFormat("'tripmaster'_yyyy-MM-dd_HH-mm-ss'.csv'", Locale.US);
                    SimpleDateFormat fmt_filename;

                    boolean gpxFile = false;
                    // Any name whose last three characters are not gpx uses the csv pattern; a
                    // name that matches neither pattern fails to parse below and is shown raw.
                    String extension = name.substring(name.length() - 3);

                    if(extension.equals("gpx")) {
                        gpxFile = true;
                        fmt_filename = fmt_gpx;
                    } else {
                        fmt_filename = fmt_csv;
                    }

                    // Only gpx files get a visible map button, since MapActivity reads track
                    // points from gpx trkpt lines.
                    if(gpxFile) {
                        if(darkTheme) {
                            tv_name.setTextColor(getResources().getColor(R.color.color0t));
                        } else {
                            tv_name.setTextColor(getResources().getColor(R.color.color0s));
                        }

                        tv_map.setVisibility(View.VISIBLE);
                    } else {
                        if(darkTheme) {
                            tv_name.setTextColor(getResources().getColor(R.color.color2t));
                        } else {
                            tv_name.setTextColor(getResources().getColor(R.color.color2s));
                        }

                        tv_map.setVisibility(View.GONE);
                    }

                    // The listener is set again on every bind because rows are recycled; capturing
                    // the final name ties the button to the file of this position.
                    tv_map.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showMap(name);
                        }
                    });

                    Date date;

                    //Names that do not match the format are shown as they are
                    try {
                        // Parsing uses the default time zone, and formatting below uses it too, so
                        // the displayed clock time equals the digits in the filename.
                        date = fmt_filename.parse(name);
                    } catch (ParseException e) {
                        // A name that fails to parse is shown raw in both text fields, with its
                        // size.
                        tv_date.setText(name);
                        tv_name.setText(name);
                        tv_size.setText(filesize);
                        return view;
                    }

                    // The date part follows the device locale in medium style, while the time part
                    // follows the system 12- or 24-hour setting, which gives hours and minutes
                    // only, so seconds are added by hand below.
                    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
                    DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
                    CharSequence sec = android.text.format.DateFormat.format("ss", date);
                    String timeString = timeFormat.format(date);

                    if(android.text.format.DateFormat.is24HourFormat(getApplicationContext())) {
                        // Example: "14:05" with seconds "09" becomes "14:05:09".
                        timeString = timeString + ":" + sec;
                    } else {
                        //Insert the seconds after the minutes, beside the AM/PM marker
                        String[] parts = timeString.split("\\s");

                        // Turns "2:05 PM" into "2:05:09 PM", and a marker that stands before the
                        // time, "PM 2:05", into "PM 2:05:09". When the split does not give exactly
                        // two parts, the time is shown without seconds.
                        if(parts.length == 2 && !Character.isDigit(parts[1].charAt(0))) {
                            timeString = parts[0] + ":" + sec + " " + parts[1];
                        } else if(parts.length == 2) {
                            timeString = parts[0] + " " + parts[1] + ":" + sec;
                        }
                    }

                    // The date field gets the formatted date and time while the name field keeps
                    // the raw filename.
                    tv_date.setText(dateFormat.format(date) + ", " + timeString);
                    tv_name.setText(name);
                    tv_size.setText(filesize);

                    return view;
                }
            };
            listView.setAdapter(adapter);
        }

        // Runs whether or not an adapter was set; with no adapter getCount is 0, so the empty
        // message is shown.
        TextView tv_msg = (TextView) findViewById(R.id.empty_list_msg);

        if(listView.getCount() == 0) {
            tv_msg.setVisibility(View.VISIBLE);
        } else {
            tv_msg.setVisibility(View.GONE);
        }
    }
    
    /****************************************************************
    * Show the map activity.
    * @param name Filename
    ****************************************************************/
    private void showMap(String name) {
        System.out.println("Show map: " + name);
        Intent intent = new Intent(getBaseContext(), MapActivity.class);
        // MapActivity reads this "filename" extra in onCreate and loads points from the absolute
        // path; the key must match there.
        intent.putExtra("filename", TrackFileWriter.getTrackDirectory() + "/" + name);
        startActivity(intent);
    }

    /****************************************************************
    * Called on create.
    * @param savedInstanceState Saved bundle
    ****************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slide-in pair for entering; onPause plays the reverse pair when leaving.
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);

        // The theme is set before setContentView so the inflated views pick it up, and darkTheme
        // mirrors the choice for getView.
        if(MainActivity.isNightMode(getApplicationContext())) {
            setTheme(R.style.Theme_MyThemeDark);
            setContentView(R.layout.activity_files);
            darkTheme = true;
        } else {
            setTheme(R.style.Theme_MyThemeLight);
            setContentView(R.layout.activity_files);
            darkTheme = false;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();

        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Called last, after the theme and darkTheme are set, since row colors depend on them.
        showFileList();
    }

    /****************************************************************
    * Called when the menu is created.
    * @param menu Menu
    ****************************************************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_files_activity, menu);
        return true;
    }

    /****************************************************************
    * Called when an option menu item is selected.
    * @param item The menu item
    * @return boolean
    ****************************************************************/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //Send selected files
        if(id == R.id.action_send) {
            // The array can hold positions whose value is false after a tick was removed, so each
            // entry's value is tested below and only true ones are sent.
            SparseBooleanArray checked = listView.getCheckedItemPositions();

            if(checked.size() < 1) {
                return true;
            }

            ArrayList<Uri> uriList = new ArrayList<>();
            for (int i = 0; i < checked.size(); i++) {
                if (checked.valueAt(i)) {
                    String name = listView.getItemAtPosition(checked.keyAt(i)).toString();
                    File file = new File(TrackFileWriter.getTrackDirectory() + File.separator + name);
                    // FileProvider turns the path into a content URI under an authority built from
                    // the package name; the authority must match a provider declared for the app,
                    // otherwise getUriForFile throws IllegalArgumentException.
                    uriList.add(FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".com.torlerio.tripmeterdemo.provider", file));
                }
            }

            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
            // The read grant lets the receiving app open the content URIs without any file access
            // of its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                // The chooser asks the user for a target each time; when no app can take the files
                // the exception is dropped and nothing is shown.
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.action_send)));
            } catch (ActivityNotFoundException e) {
                //No app can receive the files
            }

            return true;
        //Delete selected files
        } else if(id == R.id.action_delete) {
            // Final so the dialog's yes listener, which runs later, reads the same checked
            // positions.
            final SparseBooleanArray checked = listView.getCheckedItemPositions();

            if(checked.size() < 1) {
                return true;
            }

            String message = getResources().getString(R.string.action_delete) + "?";
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
            builder.setMessage(message)
                    .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            int count = checked.size();
                            // Indexed by the checked-array index i, so unticked or failed entries
                            // leave null slots, for which adapter.remove finds nothing to remove.
                            String[] deleted_files = new String[count];

                            for (int i = 0; i < checked.size(); i++) {
                                if (checked.valueAt(i)) {
                                    String name = listView.getItemAtPosition(checked.keyAt(i)).toString();
                                    // Cleared before the row is removed so the tick does not carry
                                    // over to whatever row moves into this position.
                                    listView.setItemChecked(checked.keyAt(i), false); //Uncheck the item

                                    File file = new File(TrackFileWriter.getTrackDirectory() + File.separator + name);

                                    // On a failed delete a toast is shown and the name stays out
                                    // of deleted_files, so its row remains in the list.
                                    if (!file.delete()) {
                                        Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                                    } else {
                                        deleted_files[i] = name;
                                    }
                                }
                            }
                            
                            // Notification is paused so the removals below cause a single refresh
                            // in notifyDataSetChanged instead of one per file.
                            adapter.setNotifyOnChange(false);

                            for (int j = 0; j < count; j++) {
                                adapter.remove(deleted_files[j]);
                            }
                            
                            adapter.notifyDataSetChanged();
                        }
                    }).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                    }).show();

            return true;
        }
        
        // Other items, including the up arrow enabled in onCreate, are handled by the superclass.
        return super.onOptionsItemSelected(item);
    }
    
    /****************************************************************
    * Called on pause.
    ****************************************************************/
    @Override
    protected void onPause() {
        super.onPause();
        // Plays the reverse of the slide pair used in onCreate when leaving this screen.
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }
}
