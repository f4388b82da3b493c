package com.mivorio.dev547329.app554478;

final class Audio104987$16 implements ItemSearch.ItemListener {
    final com.mivorio.dev547329.app554478.Audio104987 this$0;
    final com.mivorio.dev547329.app554478.AudioItem val$item;
    
    Audio104987$16(com.mivorio.dev547329.app554478.Audio104987 audio104987, com.mivorio.dev547329.app554478.AudioItem audioitem) {
        this.this$0 = audio104987;
        this.val$item = audioitem;
    }
    
    @Override
    public final void onTrackSelected(com.mivorio.dev547329.app554478.ItemResult itemresult) {
        this.this$0.showTrackInfo(this.val$item, itemresult);
    }
    
    @Override
    public final void onError(java.lang.String summary, int error_type) {
        // Only error types -3 and -1 record the summary. All other errors are dropped without any
        // feedback.
        if ((error_type != -3) && (error_type != -1))    return;
        this.this$0.lastBadHtml = summary;
    }
}
