package com.mivorio.dev729177.app810913;

final class Audio473487$16 implements MetadataDownloader.MetadataListener {
    private final Audio473487 activity;
    private final AudioItem item;

    Audio473487$16(Audio473487 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onDownloadFinished(DownloadResult result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onDownloadFailed(String html, int responseCode) {
        // Only response codes -3 and -1 keep the returned HTML on the activity; any other failure
        // is dropped without a trace.
        if (responseCode == -3 || responseCode == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
