package com.mivorio.dev547329.app554478;

final class TrackInfoLookupListener implements HttpInfoTask.ItemListener {
    final AudioItem item;
    final Audio104989 audio;

	TrackInfoLookupListener(Audio104989 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

	@Override
	public final void onStatus(String html, int responseCode) {
        // For response codes -1 and -3, the returned html is kept on audio; other codes are
        // ignored.
        if(responseCode == -3 || responseCode == -1)
            audio.lastBadHtml = html;
    }

	@Override
	public final void onResult(ItemResult result) {
        audio.showTrackInfoDialog(item, result);
    }
}
