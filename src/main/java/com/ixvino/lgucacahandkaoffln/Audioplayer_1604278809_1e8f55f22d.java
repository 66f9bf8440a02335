/*
 * The genre variant of AudioplayerActivity: the constructor passes R.string.genre as the fourth
 * info label. Each factory returns the matching companion class bound to this screen, and those
 * classes write the package-private fields below.
 */
package com.ixvino.lgucacahandkaoffln;

/**
 * An audio player screen that shows the track's genre.
 */
public class Audioplayer_1604278809_1e8f55f22d extends AudioplayerActivity {
    String downloadMessage;
    /**
     * Order must match composeInfoText's labels: title, artist, album, genre, comment,
     * description.
     */
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;
    /**
     * False until a companion sets it; onCreateDialog returns no dialog 2 before then.
     */
    boolean trackInfoShown;

    public Audioplayer_1604278809_1e8f55f22d() {
        super(R.string.genre);
    }

    @Override
    Downloader.DownloadListener newDownloadListener(AudioItem item) {
        return new Audioplayer_1604278809_1e8f55f22d_DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1604278809_1e8f55f22d_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newItemInfoRunnable(AudioItem item) {
        return new Audioplayer_1604278809_1e8f55f22d_ItemInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoFailedRunnable() {
        return new Audioplayer_1604278809_1e8f55f22d_TrackInfoFailedRunnable(this);
    }

    @Override
    String getDownloadMessage() {
        return downloadMessage;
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
