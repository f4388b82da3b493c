/*
 * Runs PlayerScreenTest's shared checks against Audio104986, with its manager's broadcast prefix.
 */
package com.mivorio.dev547329.app554478;

/** Audio104986's jobs, from the app's start. */
public class Audio104986Test extends PlayerScreenTest<Audio104986> {

    public Audio104986Test() {
        super(Audio104986.class, "com.mivorio.dev547329.app554478.Audio104986.PlaylistManager.broadcast.");
    }
}
