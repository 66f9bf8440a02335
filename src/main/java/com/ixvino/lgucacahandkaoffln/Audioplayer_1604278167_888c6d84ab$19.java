package com.ixvino.lgucacahandkaoffln;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure.
 */
final class Audioplayer_1604278167_888c6d84ab$19 implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1604278167_888c6d84ab outer;

    Audioplayer_1604278167_888c6d84ab$19(Audioplayer_1604278167_888c6d84ab audioplayer_1604278167_888c6d84ab)
    {
        super();
        outer = audioplayer_1604278167_888c6d84ab;
    }
}
