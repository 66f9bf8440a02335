/*
 * Receives a track info result for an AudioItem and fills the player's info fields, taking title
 * and description from the item and artist, album and year from the TrackInfo, then shows dialog 2
 * in place of dialog 3.
 */
package com.ixvino.lgucacahandkaoffln;

final class Audioplayer_1604278167_888c6d84ab_TrackInfoCallback implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.dropInfoDialog();
        outer.infoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left blank.
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        // Comment is always blank here; TrackInfo supplies only artist, album and year.
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.composeInfoText();
        outer.showingTrackInfo = true;
        // The lookup is ended after the text is composed, just before the dialog is shown.
        outer.endLookup();
        outer.showDialog(2);
    }

    final Audioplayer_1604278167_888c6d84ab outer;
    final AudioItem item;

    Audioplayer_1604278167_888c6d84ab_TrackInfoCallback(Audioplayer_1604278167_888c6d84ab player, AudioItem item)
    {
        outer = player;
        this.item = item;
    }
}
