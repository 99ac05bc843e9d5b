package com.mivorio.dev729177.app810913;

final class Audio473487$17 implements TrackInfoCallback {
    private final Audio473487 activity;
    private final AudioItem item;

    Audio473487$17(Audio473487 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.cancelNotificationClearClose();
        this.activity.trackInfoTitle = this.item.title;
        // A null track info still opens the dialog, with artist, album and year blanked so no
        // values from an earlier track remain.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path, and title and description come from
        // the item, not the fetched info.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.setupTrackInfoDialog();
        this.activity.showingTrackInfo = true;
        this.activity.notifyTrackInfo();
        this.activity.showDialog(2);
    }
}
