/*
 * Builds a plain list of screen titles in code, with no layout file, and starts the matching
 * screen when a row is tapped. TITLES and SCREENS are parallel arrays. The adapter shows the
 * titles in array order, so a tapped row's position is also the index of its class in SCREENS.
 */
package com.mivorio.dev547329.app554478;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The program's start: lists the screens by their titles and opens the one tapped. It is the
 * screens' parent (R.array.activity_000_classes).
 */
public class MainActivity extends AppCompatActivity {

    // The screens in the build; a new screen adds its title and its class at the same index.
    private static final int[] TITLES = {
            R.string.Audio104969_activity_title, R.string.Audio104971_activity_title,
            R.string.Audio104978_activity_title, R.string.Audio104972_activity_title,
            R.string.Audio104987_activity_title, R.string.Audio104989_activity_title,
            R.string.Audio104986_activity_title, R.string.Audio104984_activity_title,
            R.string.Audio104976_activity_title, R.string.Audio104983_activity_title,
            R.string.Audio104974_activity_title
    };
    /**
     * Must keep the same length and order as TITLES: onCreate sizes the list by TITLES, so a
     * shorter SCREENS throws ArrayIndexOutOfBoundsException when one of the last rows is tapped.
     */
    private static final Class<?>[] SCREENS = {
            Audio104969.class, Audio104971.class, Audio104978.class, Audio104972.class,
            Audio104987.class, Audio104989.class, Audio104986.class, Audio104984.class,
            Audio104976.class, Audio104983.class, Audio104974.class
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        // Gives the list made in code an id; Android saves and restores a view's state, such as
        // its scroll position, only for views that have one.
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(MainActivity.this, SCREENS[position]));
            }
        });
        setContentView(list);
    }
}
