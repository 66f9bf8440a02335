package com.ixvino.lgucacahandkaoffln;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audioplayer_1604278809_1e8f55f22d$19 implements Runnable {
    final Audioplayer_1604278809_1e8f55f22d player;

    Audioplayer_1604278809_1e8f55f22d$19(Audioplayer_1604278809_1e8f55f22d audioplayer) {
        this.player = audioplayer;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.player.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
