/*
 * Listener bound to one owner and one item. A selected result reaches the owner's showTrackInfo
 * with the item fixed at construction. Errors only ever write the owner's lastBadUri and never
 * touch its dialogs or task fields.
 */
package com.mivorio.dev547329.app554478;

/**
 * Search callback bound to one item; a selected result is shown as that item's track info.
 */
final class Audio104969StatusCallback implements ItemSearch.ItemListener
{
	final Audio104969 owner;
	final AudioItem item;
	
	Audio104969StatusCallback(Audio104969 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackSelected(ItemResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String uri, int code) {
    	// keep the failing stream's uri for these two error codes
    	if (code == -3 || code == -1) {
    		// Any other error code is ignored.
    		owner.lastBadUri = uri;
    	}
	}    
		
}
