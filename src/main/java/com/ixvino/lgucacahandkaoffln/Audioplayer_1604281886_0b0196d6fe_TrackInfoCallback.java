/*
 * Runs on the main thread once TrackInfo's read ends. It fills the screen's info fields, including
 * the embedded cover's file URL, then swaps the progress dialog for a new info dialog.
 */
package com.ixvino.lgucacahandkaoffln;

/**
 * show the TrackInfo, or only the item info if none was found
 */
final class Audioplayer_1604281886_0b0196d6fe_TrackInfoCallback implements TrackInfoCallback {
	final Audioplayer_1604281886_0b0196d6fe player;
	final AudioItem item;

	Audioplayer_1604281886_0b0196d6fe_TrackInfoCallback(final Audioplayer_1604281886_0b0196d6fe player,
			final AudioItem item) {

		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(
			final TrackInfo trackInfo) {
		player.removeDialog(3);
		player.dropInfoDialog();

		player.infoTitle = item.title;
		if (trackInfo != null) {
			player.infoArtist = trackInfo.artist;
			player.infoAlbum = trackInfo.album;
			// This is empty when the file embeds no picture, even where other tags were found.
			player.infoArtworkUrl = trackInfo.artworkUrl;
		} else {
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoArtworkUrl = "";
		}
		player.infoComment = "";
		player.infoDescription = item.description;
		player.composeInfoText();
		player.trackInfoShown = true;

		player.endLookup();
		player.showDialog(2);
	}
}
