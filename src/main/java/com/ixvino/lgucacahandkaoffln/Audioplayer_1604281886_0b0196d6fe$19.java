package com.ixvino.lgucacahandkaoffln;

import android.widget.Toast;

final class Audioplayer_1604281886_0b0196d6fe$19 implements Runnable {
	final Audioplayer_1604281886_0b0196d6fe this$0;

	Audioplayer_1604281886_0b0196d6fe$19(
			final Audioplayer_1604281886_0b0196d6fe this$0) {

		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
