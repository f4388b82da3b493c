/*
 * Item search listener for Audio104987 that holds the owner and the tapped item. A selected result
 * is sent with that item to owner.showTrackInfo. An error's url is kept in owner.lastBadUri for
 * codes -3 and -1.
 */
package com.mivorio.dev547329.app554478;

final class Audio104987StatusCallback implements ItemSearch.ItemListener {
    final Audio104987 owner;
    final AudioItem item;
    
    Audio104987StatusCallback(Audio104987 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackSelected(ItemResult result) {
        owner.showTrackInfo(item, result);
    }
    
    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 record the url. All other errors are dropped without any
        // feedback.
        if ((code != -3) && (code != -1))    return;
        owner.lastBadUri = url;
    }
}
