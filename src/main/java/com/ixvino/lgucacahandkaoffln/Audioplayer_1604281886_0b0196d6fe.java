package com.ixvino.lgucacahandkaoffln;

/**
 * An audio player screen that shows the track's artwork URL.
 */
public class Audioplayer_1604281886_0b0196d6fe extends AudioplayerActivity {
    String downloadError;
    String infoTitle, infoArtist, infoAlbum, infoArtworkUrl, infoComment, infoDescription;
    boolean trackInfoShown;

    public Audioplayer_1604281886_0b0196d6fe() {
        super(R.string.artwork);
    }

    @Override
    Downloader.DownloadListener newDownloadListener(AudioItem item) {
        return new Audioplayer_1604281886_0b0196d6fe$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1604281886_0b0196d6fe$17(this, item);
    }

    @Override
    Runnable newItemInfoRunnable(AudioItem item) {
        return new Audioplayer_1604281886_0b0196d6fe$18(this, item);
    }

    @Override
    Runnable newTrackInfoFailedRunnable() {
        return new Audioplayer_1604281886_0b0196d6fe$19(this);
    }

    @Override
    String getDownloadMessage() {
        return downloadError;
    }

    @Override
    boolean isTrackInfoShown() {
        return trackInfoShown;
    }

    @Override
    String[] getInfoFields() {
        return new String[] {infoTitle, infoArtist, infoAlbum, infoArtworkUrl, infoComment, infoDescription};
    }
}
