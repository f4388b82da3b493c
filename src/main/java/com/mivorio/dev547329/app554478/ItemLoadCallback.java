package com.mivorio.dev547329.app554478;

/**
 * Passes loader results for one item back to the Audio104974 screen.
 */
final class ItemLoadCallback
        implements ItemSearch.ItemListener {

    final Audio104974 audio;
    final AudioItem item;

    ItemLoadCallback(Audio104974 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackSelected(ItemResult result) {
        Audio104974.showTrackInfo(audio, item, result);
    }

    @Override
    public final void onError(String itemPath, int errorCode) {
        // Only codes -3 and -1 record the path, the failing stream's URI as the screen passes it, as
        // lastBadUri; other codes are ignored.
        switch (errorCode) {
            case -3:
            case -1:
                audio.lastBadUri = itemPath;
                break;
        }
    }
}
