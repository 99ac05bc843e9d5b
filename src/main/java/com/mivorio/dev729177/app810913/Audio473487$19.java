package com.mivorio.dev729177.app810913;

import android.widget.Toast;

final class Audio473487$19 implements Runnable {
    private final Audio473487 activity;

    Audio473487$19(Audio473487 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
