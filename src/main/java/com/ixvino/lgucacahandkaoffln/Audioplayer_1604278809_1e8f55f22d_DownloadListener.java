/*
 * Hands a Downloader's events for one item to its player screen and stores some status messages in
 * the screen's downloadMessage.
 */
package com.ixvino.lgucacahandkaoffln;

final class Audioplayer_1604278809_1e8f55f22d_DownloadListener implements Downloader.DownloadListener {
    final Audioplayer_1604278809_1e8f55f22d player;
    final AudioItem item;

    Audioplayer_1604278809_1e8f55f22d_DownloadListener(Audioplayer_1604278809_1e8f55f22d player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onDownloadFinished(DownloadResult downloadResult) {
        // The item is fixed at construction, so the screen knows whose result this is. On success
        // it reads the track info from result.path.
        this.player.onDownloadFinished(this.item, downloadResult);
    }

    @Override
    public final void onDownloadStatus(String message, int code) {
        // Only the codes -3 and -1 record the message. Any other value leaves
        // downloadMessage as it was.
        if (code == -3 || code == -1) {
            this.player.downloadMessage = message;
        }
    }
}
