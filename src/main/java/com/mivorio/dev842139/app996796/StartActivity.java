/*
 * Builds a plain ListView from two parallel string arrays: the titles are shown, and the class
 * names are launched by matching position. After the list is set as content, AppRate is asked
 * whether to show its rating dialog.
 */
package com.mivorio.dev842139.app996796;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import hotchemi.android.rate.AppRate;

// the launcher: lists the screens of activity_000_classes by their titles and opens the one tapped
public class StartActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must have the same length and order as activity_000_titles, since a tapped position
        // indexes this array directly.
        final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // setClassName with a Context looks the class up in this app's package, and a name
                // not declared as an activity makes startActivity throw ActivityNotFoundException.
                startActivity(new Intent().setClassName(StartActivity.this, classNames[position]));
            }
        });
        setContentView(list);
        // MivorioApplication primes the conditions; the dialog shows once they are met.
        AppRate.showRateDialogIfMeetsConditions(this);
    }
}
