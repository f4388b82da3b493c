package com.mivorio.dev547329.app554478;

final class TrackInfoLookupListener implements ItemSearch.ItemListener {
    final AudioItem item;
    final Audio104989 audio;

	TrackInfoLookupListener(Audio104989 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

	@Override
	public final void onError(String uri, int responseCode) {
        // For response codes -1 and -3, the failing stream's uri (as the screen passes it) is kept
        // on audio; other codes are ignored.
        if(responseCode == -3 || responseCode == -1)
            audio.lastBadUri = uri;
    }

	@Override
	public final void onTrackSelected(ItemResult result) {
        audio.showTrackInfoDialog(item, result);
    }
}
