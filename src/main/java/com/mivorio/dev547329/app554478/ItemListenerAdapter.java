package com.mivorio.dev547329.app554478;

final class ItemListenerAdapter implements ItemListener {
	final Audio104984 audio;
	final AudioItem item;

	ItemListenerAdapter(final Audio104984 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final ItemResult itemResult) {
		this.audio.playItemInBackground(this.item, itemResult);
	}

	@Override
	public final void onResponse(final String html, final int respCode) {
		// Only codes -3 and -1 store the HTML. Other codes leave lastBadHtml unchanged.
		if (respCode==-3 ||
				respCode==-1) {
			audio.lastBadHtml = html;
		}
	}
}
