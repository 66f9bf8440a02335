package com.ixvino.lgucacahandkaoffln;

/**
 * show the item info dialog without track info
 */
final class Audioplayer_1604281886_0b0196d6fe$18 implements Runnable {
	final Audioplayer_1604281886_0b0196d6fe this$0;
	final AudioItem item;

	Audioplayer_1604281886_0b0196d6fe$18(final Audioplayer_1604281886_0b0196d6fe this$0,
			final AudioItem item) {

		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audioplayer_1604281886_0b0196d6fe.access$5300(this$0);
		Audioplayer_1604281886_0b0196d6fe.access$5500(this$0);

		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoArtworkUrl = "";
		this$0.infoComment = "";
		this$0.infoDescription = item.description;
		Audioplayer_1604281886_0b0196d6fe.access$5100(this$0);
		this$0.trackInfoShown = true;
		this$0.showDialog(2);
	}
}
