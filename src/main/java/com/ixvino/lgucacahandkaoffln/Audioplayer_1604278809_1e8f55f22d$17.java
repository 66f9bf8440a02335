package com.ixvino.lgucacahandkaoffln;

/**
 * Fills the player's track fields from the looked-up info and swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1604278809_1e8f55f22d$17 implements TrackInfoCallback {
    final Audioplayer_1604278809_1e8f55f22d player;
    final AudioItem item;

    Audioplayer_1604278809_1e8f55f22d$17(Audioplayer_1604278809_1e8f55f22d audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override // com.ixvino.lgucacahandkaoffln.TrackInfoCallback
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.player.removeDialog(3);
        Audioplayer_1604278809_1e8f55f22d.access$5300(this.player);
        Audioplayer_1604278809_1e8f55f22d audioplayer = this.player;
        AudioItem audioItem = this.item;
        audioplayer.trackTitle = audioItem.title;
        // With no track info, the fields become empty strings rather than null.
        if (trackInfo != null) {
            audioplayer.trackArtist = trackInfo.artist;
            audioplayer.trackAlbum = trackInfo.album;
            audioplayer.trackGenre = trackInfo.genre;
        } else {
            audioplayer.trackArtist = "";
            audioplayer.trackAlbum = "";
            audioplayer.trackGenre = "";
        }
        // The comment is always cleared, whatever the lookup returned.
        audioplayer.trackComment = "";
        audioplayer.trackDescription = audioItem.description;
        Audioplayer_1604278809_1e8f55f22d.access$5100(this.player);
        // The flag is set before access$5500 and showDialog(2), which run last here.
        this.player.trackInfoShown = true;
        Audioplayer_1604278809_1e8f55f22d.access$5500(this.player);
        this.player.showDialog(2);
    }
}
