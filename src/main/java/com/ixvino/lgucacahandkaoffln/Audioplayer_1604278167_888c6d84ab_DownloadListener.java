/*
 * Hands a Downloader's events for one item to its player screen, which on a finished download
 * reads the track info or, on failure, shows the item's own info.
 */
package com.ixvino.lgucacahandkaoffln;

final class Audioplayer_1604278167_888c6d84ab_DownloadListener implements Downloader.DownloadListener
{

    @Override
    public final void onDownloadFinished(DownloadResult result)
    {
        outer.onDownloadFinished(item, result);
    }

    @Override
    public final void onDownloadStatus(String message, int code)
    {
        // Any other code leaves the stored message as it was.
        if(code == -3 || code == -1)
            outer.downloadMessage = message;
    }

    final Audioplayer_1604278167_888c6d84ab outer;
    final AudioItem item;

    Audioplayer_1604278167_888c6d84ab_DownloadListener(Audioplayer_1604278167_888c6d84ab player, AudioItem item)
    {
        outer = player;
        this.item = item;
    }
}
