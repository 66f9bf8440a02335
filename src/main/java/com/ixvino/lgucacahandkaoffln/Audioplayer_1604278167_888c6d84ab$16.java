package com.ixvino.lgucacahandkaoffln;

/**
 * Passes the download result for its item back to the outer player.
 */
final class Audioplayer_1604278167_888c6d84ab$16 implements Downloader.DownloadListener
{

    @Override
    public final void onDownloadFinished(DownloadResult downloadresult)
    {
        Audioplayer_1604278167_888c6d84ab.access$3300(outer, item, downloadresult);
    }

    @Override
    public final void onDownloadStatus(String s, int i)
    {
        // Only status codes -3 and -1 update the message; other codes are ignored.
        if(i == -3 || i == -1)
            outer.downloadMessage = s;
    }

    final Audioplayer_1604278167_888c6d84ab outer;
    final AudioItem item;

    Audioplayer_1604278167_888c6d84ab$16(Audioplayer_1604278167_888c6d84ab audioplayer_1604278167_888c6d84ab, AudioItem audioitem)
    {
        super();
        outer = audioplayer_1604278167_888c6d84ab;
        item = audioitem;
    }
}
