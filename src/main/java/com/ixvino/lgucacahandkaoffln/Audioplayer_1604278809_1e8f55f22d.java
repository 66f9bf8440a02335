package com.ixvino.lgucacahandkaoffln;

/**
 * An audio player screen that shows the track's genre.
 */
public class Audioplayer_1604278809_1e8f55f22d extends AudioplayerActivity {
    String downloadedFilePath;
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;
    boolean trackInfoShown;

    public Audioplayer_1604278809_1e8f55f22d() {
        super(R.string.genre);
    }

    @Override
    Downloader.DownloadListener newDownloadListener(AudioItem item) {
        return new Audioplayer_1604278809_1e8f55f22d$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1604278809_1e8f55f22d$17(this, item);
    }

    @Override
    Runnable newItemInfoRunnable(AudioItem item) {
        return new Audioplayer_1604278809_1e8f55f22d$18(this, item);
    }

    @Override
    Runnable newTrackInfoFailedRunnable() {
        return new Audioplayer_1604278809_1e8f55f22d$19(this);
    }

    @Override
    String getDownloadMessage() {
        return downloadedFilePath;
    }

    @Override
    boolean isTrackInfoShown() {
        return trackInfoShown;
    }

    @Override
    String[] getInfoFields() {
        return new String[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription};
    }
}
