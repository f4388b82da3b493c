package com.mivorio.dev547329.app554478;

/**
 * Search callback bound to one item; a selected result is shown as that item's track info.
 */
final class Audio104969$16 implements ItemSearch.ItemListener
{
	final Audio104969 owner;
	final AudioItem item;
	
	Audio104969$16(Audio104969 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackSelected(ItemResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String error, int code) {
    	// keep the error text for these two error codes
    	if (code == -3 || code == -1) {
    		// Any other error code is ignored.
    		owner.lastBadHtml = error;
    	}
	}    
		
}
