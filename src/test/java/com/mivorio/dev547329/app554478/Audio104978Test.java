/*
 * Runs PlayerScreenTest's shared checks against Audio104978 and overrides the status-page test,
 * because this screen handles a failed stream page differently.
 */
package com.mivorio.dev547329.app554478;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;

/** Audio104978's jobs, from the app's start. */
public class Audio104978Test extends PlayerScreenTest<Audio104978> {

    public Audio104978Test() {
        super(Audio104978.class, "com.mivorio.dev547329.app554478.Audio104978.PlaylistManager.broadcast.");
    }

    // This screen shows no toast for a stream whose page fails: its helper keeps the stream in
    // lastBadUri and the info dialog opens with title and description only.
    @Override
    @Test
    public void unreadableStatusPageIsNotFetchedAgain() throws Exception {
        // The local server answers the stream's status page with 404, so the first info request
        // fails.
        serveStatusPage(404, "not here");
        Audio104978 screen = openScreen().get();

        chooseFromRowMenu(screen, STREAM_ROW, INFO);
        Dialog info = awaitInfoDialog();
        // The dialog is filled from the item alone, and the shoutcast line is hidden.
        assertEquals("Live Stream", text(info, R.id.title_text));
        assertEquals("A live stream from the local server.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // asked again, the stream is not fetched again and the progress dialog goes at once
        chooseFromRowMenu(screen, STREAM_ROW, INFO);
        host.runUntil(() -> shadowOf(screen).getDialogById(GETTING_TRACK_INFO) == null);
        // One request in total shows that the second info request used the remembered bad stream
        // instead of fetching again.
        assertEquals(1, statusRequests.get());
    }
}
