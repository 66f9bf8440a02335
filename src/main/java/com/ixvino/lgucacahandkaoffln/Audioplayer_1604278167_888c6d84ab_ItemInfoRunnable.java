/*
 * Fills the player's info fields from an AudioItem alone: title and description from the item,
 * with artist, album, year and comment blank; it then ends the lookup, closes dialog 3 and shows
 * dialog 2.
 */
package com.ixvino.lgucacahandkaoffln;

final class Audioplayer_1604278167_888c6d84ab_ItemInfoRunnable implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.dropInfoDialog();
        outer.endLookup();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        // Called only after all six info fields are set.
        outer.composeInfoText();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audioplayer_1604278167_888c6d84ab outer;
    final AudioItem item;

    Audioplayer_1604278167_888c6d84ab_ItemInfoRunnable(Audioplayer_1604278167_888c6d84ab player, AudioItem item)
    {
        outer = player;
        this.item = item;
    }
}
