/*
 * Runs PlayerScreenTest's shared checks against Audio104983, with its manager's broadcast prefix.
 */
package com.mivorio.dev547329.app554478;

/** Audio104983's jobs, from the app's start. */
public class Audio104983Test extends PlayerScreenTest<Audio104983> {

    public Audio104983Test() {
        super(Audio104983.class, "com.mivorio.dev547329.app554478.Audio104983.PlaylistManager.broadcast.");
    }
}
