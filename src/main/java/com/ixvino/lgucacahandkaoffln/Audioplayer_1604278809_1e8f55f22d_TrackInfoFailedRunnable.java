/*
 * Handles unreadable track info by removing dialog 3 and showing a long toast. It changes no track
 * fields and leaves the downloader reference in place.
 */
package com.ixvino.lgucacahandkaoffln;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audioplayer_1604278809_1e8f55f22d_TrackInfoFailedRunnable implements Runnable {
    final Audioplayer_1604278809_1e8f55f22d player;

    Audioplayer_1604278809_1e8f55f22d_TrackInfoFailedRunnable(Audioplayer_1604278809_1e8f55f22d player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
