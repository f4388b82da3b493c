/*
 * Runs PlayerScreenTest's shared checks against Audio104984, with its manager's broadcast prefix.
 */
package com.mivorio.dev547329.app554478;

/** Audio104984's jobs, from the app's start. */
public class Audio104984Test extends PlayerScreenTest<Audio104984> {

    public Audio104984Test() {
        super(Audio104984.class, "com.mivorio.dev547329.app554478.Audio104984.PlaylistManager.broadcast.");
    }
}
