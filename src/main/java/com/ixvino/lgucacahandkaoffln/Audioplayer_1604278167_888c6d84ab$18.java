package com.ixvino.lgucacahandkaoffln;

/**
 * Shows the info dialog with only the item's title and description. All tag fields are blank.
 */
final class Audioplayer_1604278167_888c6d84ab$18 implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1604278167_888c6d84ab.access$5300(outer);
        // Unlike the callback version, this call comes before the fields are filled.
        Audioplayer_1604278167_888c6d84ab.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1604278167_888c6d84ab.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audioplayer_1604278167_888c6d84ab outer;
    final AudioItem item;

    Audioplayer_1604278167_888c6d84ab$18(Audioplayer_1604278167_888c6d84ab audioplayer_1604278167_888c6d84ab, AudioItem audioitem)
    {
        super();
        outer = audioplayer_1604278167_888c6d84ab;
        item = audioitem;
    }
}
