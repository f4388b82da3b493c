/*
 * Fallback runnable for Audio104987 that shows track info from the item alone. It removes the
 * progress dialog, stops the refresh spinner and clears trackInfoItem, then blanks every field
 * except title and description and shows the track info dialog.
 */
package com.mivorio.dev547329.app554478;

final class Audio104987ShowInfoTask implements Runnable {
    final Audio104987 owner;
    final AudioItem item;
    
    Audio104987ShowInfoTask(Audio104987 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // The progress dialog is removed before the track-info dialog is shown.
        owner.removeDialog(Audio104987.DIALOG_GET_TRACK_INFO);
        owner.stopRefreshSpinner();
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.trackInfoShowing = true;
        owner.showDialog(Audio104987.DIALOG_TRACK_INFO);
    }
}
