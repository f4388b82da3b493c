package com.mivorio.dev547329.app554478;

final class ItemListenerAdapter implements ItemSearch.ItemListener {
	final Audio104984 audio;
	final AudioItem item;

	ItemListenerAdapter(final Audio104984 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackSelected(final ItemResult itemResult) {
		this.audio.showTrackInfo(this.item, itemResult);
	}

	@Override
	public final void onError(final String uri, final int respCode) {
		// Only codes -3 and -1 keep the failing stream's address, which the screen passes as uri,
		// in lastBadUri. Other codes leave lastBadUri unchanged.
		if (respCode==-3 ||
				respCode==-1) {
			audio.lastBadUri = uri;
		}
	}
}
