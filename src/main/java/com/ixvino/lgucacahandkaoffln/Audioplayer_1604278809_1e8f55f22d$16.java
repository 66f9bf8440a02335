package com.ixvino.lgucacahandkaoffln;

/**
 * Passes download completion to the player together with the item it was created for.
 */
final class Audioplayer_1604278809_1e8f55f22d$16 implements Downloader.DownloadListener {
    final Audioplayer_1604278809_1e8f55f22d player;
    final AudioItem item;

    Audioplayer_1604278809_1e8f55f22d$16(Audioplayer_1604278809_1e8f55f22d audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override // com.ixvino.lgucacahandkaoffln.Downloader.DownloadListener
    public final void onDownloadFinished(DownloadResult downloadResult) {
        Audioplayer_1604278809_1e8f55f22d.access$3300(this.player, this.item, downloadResult);
    }

    @Override // com.ixvino.lgucacahandkaoffln.Downloader.DownloadListener
    public final void onDownloadStatus(String tempFilePath, int fileSize) {
        // Only the sizes -3 and -1 record the temporary path. Any other value leaves
        // downloadedFilePath as it was.
        if (fileSize == -3 || fileSize == -1) {
            this.player.downloadedFilePath = tempFilePath;
        }
    }
}
