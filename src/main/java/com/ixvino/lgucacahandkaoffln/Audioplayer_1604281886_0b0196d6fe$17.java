package com.ixvino.lgucacahandkaoffln;

/**
 * show the TrackInfo, or only the item info if none was found
 */
final class Audioplayer_1604281886_0b0196d6fe$17 implements TrackInfoCallback {
	final Audioplayer_1604281886_0b0196d6fe this$0;
	final AudioItem item;

	Audioplayer_1604281886_0b0196d6fe$17(final Audioplayer_1604281886_0b0196d6fe this$0,
			final AudioItem item) {

		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(
			final TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Audioplayer_1604281886_0b0196d6fe.access$5300(this$0);

		this$0.infoTitle = item.title;
		// A null trackInfo blanks artist, album and artwork so nothing from a previously shown
		// item remains. Title and description always come from the item.
		if (trackInfo != null) {
			this$0.infoArtist = trackInfo.artist;
			this$0.infoAlbum = trackInfo.album;
			this$0.infoArtworkUrl = trackInfo.artworkUrl;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoArtworkUrl = "";
		}
		// The comment is cleared whether or not track info was found.
		this$0.infoComment = "";
		this$0.infoDescription = item.description;
		Audioplayer_1604281886_0b0196d6fe.access$5100(this$0);
		// Set before showDialog(2) is called.
		this$0.trackInfoShown = true;

		Audioplayer_1604281886_0b0196d6fe.access$5500(this$0);
		this$0.showDialog(2);
	}
}
