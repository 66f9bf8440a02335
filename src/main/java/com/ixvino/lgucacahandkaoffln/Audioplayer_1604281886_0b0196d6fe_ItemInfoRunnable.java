/*
 * Runs when the download fails. It closes dialog 3, drops the old info dialog, clears the
 * downloader and fills the info from the item alone, then shows dialog 2.
 */
package com.ixvino.lgucacahandkaoffln;

/**
 * show the item info dialog without track info
 */
final class Audioplayer_1604281886_0b0196d6fe_ItemInfoRunnable implements Runnable {
	final Audioplayer_1604281886_0b0196d6fe player;
	final AudioItem item;

	Audioplayer_1604281886_0b0196d6fe_ItemInfoRunnable(final Audioplayer_1604281886_0b0196d6fe player,
			final AudioItem item) {

		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		player.dropInfoDialog();
		player.endLookup();

		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoArtworkUrl = "";
		player.infoComment = "";
		player.infoDescription = item.description;
		player.composeInfoText();
		// Must be true before showDialog(2), or onCreateDialog returns null and no dialog appears.
		player.trackInfoShown = true;
		player.showDialog(2);
	}
}
