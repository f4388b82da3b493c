/*
 * Drives the main screen through Robolectric and prints its list entries one per line; nothing is
 * asserted, so the test only fails if launching or reading the list throws.
 */
package com.mivorio.dev547329.app554478;

import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here: launches MainActivity and prints the screen
 * titles it lists. README's start command runs it; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // setup() takes the activity through create, start and resume, so its views are built
        // before the lookup.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListAdapter titles = ((ListView) main.findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; i < titles.getCount(); i++) {
            // Each entry is printed through its toString().
            System.out.println(titles.getItem(i));
        }
    }
}
