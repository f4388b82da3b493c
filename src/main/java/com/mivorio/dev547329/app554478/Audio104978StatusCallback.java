/*
 * Item search listener bound to an Audio104978 owner and one tapped item. A selected result goes
 * to owner.showTrackInfo together with that item. An error records its URI in owner.lastBadUri
 * only when the code is -3 or -1.
 */
package com.mivorio.dev547329.app554478;

/**
 * Shows the track info of an audio item once its result is ready.
 */
final class Audio104978StatusCallback implements ItemSearch.ItemListener {	
	final Audio104978 owner;
	final AudioItem item;
	
	/**
	 * @param owner
	 *   The object that owns this callback (the Audio104978 instance).
	 * @param item
	 *   Information about the track that the user tapped.
	 */
    Audio104978StatusCallback(Audio104978 owner, AudioItem item) {        
    	super();
    	
    	this.owner = owner;
    	this.item = item;
    }
    
    @Override
    public final void onTrackSelected(ItemResult result) {
    	// The result is passed straight to the owner, together with the tapped item.
    	owner.showTrackInfo(item, result);
    }
    
    @Override
    public final void onError(String uri, int code) {
		// Only these error codes keep the failing stream's URI
		if (code != -3 && code != -1) {
			return;
		}
		// Other error codes leave the previously stored text on the owner unchanged.
		owner.lastBadUri = uri;
    }
}
