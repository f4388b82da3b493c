package com.mivorio.dev547329.app554478;

/**
 * Error codes -3 and -1 keep the failing stream's URI, which the screen passes as html, on the
 * activity. All other codes are ignored.
 */
final class TrackSelectionListener implements ItemSearch.ItemListener {
    private final Audio104986 activity;
    private final AudioItem item;

    TrackSelectionListener(Audio104986 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackSelected(ItemResult result) {
        activity.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onError(String uri, int code) {
        switch (code) {
            case -3:
            case -1:
                activity.lastBadUri = uri;
                break;
        }
    }
}
