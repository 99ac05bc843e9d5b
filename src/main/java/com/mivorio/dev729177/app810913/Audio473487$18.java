package com.mivorio.dev729177.app810913;

final class Audio473487$18 implements Runnable {
    private final Audio473487 activity;
    private final AudioItem item;

    Audio473487$18(Audio473487 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.cancelNotificationClearClose();
        this.activity.notifyTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.setupTrackInfoDialog();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
