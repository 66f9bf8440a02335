/*
 * Runs on the main thread when TrackInfo has read the downloaded file. It fills the screen's info
 * from the tags, or blanks the tag fields where the file had none, then replaces the progress
 * dialog with a newly built info dialog.
 */
package com.ixvino.lgucacahandkaoffln;

final class Audioplayer_1604278809_1e8f55f22d_TrackInfoCallback implements TrackInfoCallback {
    final Audioplayer_1604278809_1e8f55f22d player;
    final AudioItem item;

    Audioplayer_1604278809_1e8f55f22d_TrackInfoCallback(Audioplayer_1604278809_1e8f55f22d player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.player.removeDialog(3);
        this.player.dropInfoDialog();
        this.player.trackTitle = this.item.title;
        // Null means the file had no artist, album, year, genre or embedded picture.
        if (trackInfo != null) {
            this.player.trackArtist = trackInfo.artist;
            this.player.trackAlbum = trackInfo.album;
            this.player.trackGenre = trackInfo.genre;
        } else {
            this.player.trackArtist = "";
            this.player.trackAlbum = "";
            this.player.trackGenre = "";
        }
        // TrackInfo reads no comment tag, so this field is always blank.
        this.player.trackComment = "";
        this.player.trackDescription = this.item.description;
        this.player.composeInfoText();
        // The flag is set before endLookup and showDialog(2), which run last here.
        this.player.trackInfoShown = true;
        this.player.endLookup();
        this.player.showDialog(2);
    }
}
