/*
 * Handles track info that can't be read: it removes dialog 3 and shows a long toast. It leaves the
 * info fields, the shown flag and the downloader as they were.
 */
package com.ixvino.lgucacahandkaoffln;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure.
 */
final class Audioplayer_1604278167_888c6d84ab_TrackInfoFailedRunnable implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1604278167_888c6d84ab outer;

    Audioplayer_1604278167_888c6d84ab_TrackInfoFailedRunnable(Audioplayer_1604278167_888c6d84ab player)
    {
        outer = player;
    }
}
