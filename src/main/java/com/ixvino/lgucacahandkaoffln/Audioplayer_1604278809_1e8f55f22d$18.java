package com.ixvino.lgucacahandkaoffln;

/**
 * Shows dialog 2 with only the item's title and description, and the other fields empty.
 */
final class Audioplayer_1604278809_1e8f55f22d$18 implements Runnable {
    final Audioplayer_1604278809_1e8f55f22d player;
    final AudioItem item;

    Audioplayer_1604278809_1e8f55f22d$18(Audioplayer_1604278809_1e8f55f22d audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.player.removeDialog(3);
        Audioplayer_1604278809_1e8f55f22d.access$5300(this.player);
        // Unlike $17, access$5500 runs here before the track fields are filled.
        Audioplayer_1604278809_1e8f55f22d.access$5500(this.player);
        Audioplayer_1604278809_1e8f55f22d audioplayer = this.player;
        AudioItem audioItem = this.item;
        audioplayer.trackTitle = audioItem.title;
        audioplayer.trackArtist = "";
        audioplayer.trackAlbum = "";
        audioplayer.trackGenre = "";
        audioplayer.trackComment = "";
        audioplayer.trackDescription = audioItem.description;
        Audioplayer_1604278809_1e8f55f22d.access$5100(audioplayer);
        this.player.trackInfoShown = true;
        this.player.showDialog(2);
    }
}
