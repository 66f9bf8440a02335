/*
 * Passes download outcomes for one audio item back to the player it was created with.
 */
package com.ixvino.lgucacahandkaoffln;

/**
 * Forwards download results for an audio item to the activity
 */
final class Audioplayer_1604281886_0b0196d6fe_DownloadListener implements Downloader.DownloadListener {
	final Audioplayer_1604281886_0b0196d6fe player;
	final AudioItem item;

	Audioplayer_1604281886_0b0196d6fe_DownloadListener(final Audioplayer_1604281886_0b0196d6fe player,
			final AudioItem item) {

		this.player = player;
		this.item = item;
	}

	@Override
	public final void onDownloadFinished(final DownloadResult result) {
		player.onDownloadFinished(item, result);
	}

	@Override
	public final void onDownloadStatus(final String error,
			final int status) {
		// Only statuses -3 and -1 record the error text on the player; all other statuses are
		// ignored.
		if (status == -3 || status == -1) {
			player.downloadError = error;
		}
	}
}
