/*
 * Shows a long toast saying track info couldn't be got, after removing dialog 3 from the player,
 * as the matching success callback also does.
 */
package com.ixvino.lgucacahandkaoffln;

import android.widget.Toast;

final class Audioplayer_1604281886_0b0196d6fe_TrackInfoFailedRunnable implements Runnable {
	final Audioplayer_1604281886_0b0196d6fe player;

	Audioplayer_1604281886_0b0196d6fe_TrackInfoFailedRunnable(
			final Audioplayer_1604281886_0b0196d6fe player) {

		this.player = player;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
