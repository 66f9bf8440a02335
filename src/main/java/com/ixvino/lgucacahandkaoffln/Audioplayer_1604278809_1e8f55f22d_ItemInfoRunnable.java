/*
 * Shows only the item's title and description, with the tag fields blank, once the download has
 * failed. It swaps the progress dialog for a newly built info dialog.
 */
package com.ixvino.lgucacahandkaoffln;

final class Audioplayer_1604278809_1e8f55f22d_ItemInfoRunnable implements Runnable {
    final Audioplayer_1604278809_1e8f55f22d player;
    final AudioItem item;

    Audioplayer_1604278809_1e8f55f22d_ItemInfoRunnable(Audioplayer_1604278809_1e8f55f22d player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.dropInfoDialog();
        // Unlike the track info callback, endLookup runs here before the track fields are filled.
        this.player.endLookup();
        this.player.trackTitle = this.item.title;
        this.player.trackArtist = "";
        this.player.trackAlbum = "";
        this.player.trackGenre = "";
        this.player.trackComment = "";
        this.player.trackDescription = this.item.description;
        // The text is composed after the fields are set and before showDialog(2), because the
        // dialog takes infoText when it is built.
        this.player.composeInfoText();
        this.player.trackInfoShown = true;
        this.player.showDialog(2);
    }
}
