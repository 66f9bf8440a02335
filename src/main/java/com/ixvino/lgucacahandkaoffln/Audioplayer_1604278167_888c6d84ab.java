/*
 * The year variant of AudioplayerActivity: the constructor passes R.string.year as the fourth info
 * label. Each factory returns the matching companion class bound to this screen, and those classes
 * write the package-private fields below.
 */
package com.ixvino.lgucacahandkaoffln;

/**
 * An audio player screen that shows the track's year.
 */
public class Audioplayer_1604278167_888c6d84ab extends AudioplayerActivity {
    String downloadMessage;
    /**
     * These must stay in the order that composeInfoText labels them: title, artist, album, year,
     * comment, description.
     */
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription;
    /**
     * Stays false until a companion fills the fields, so onCreateDialog builds no dialog 2 before
     * then.
     */
    boolean showingTrackInfo;

    public Audioplayer_1604278167_888c6d84ab() {
        super(R.string.year);
    }

    @Override
    Downloader.DownloadListener newDownloadListener(AudioItem item) {
        return new Audioplayer_1604278167_888c6d84ab_DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1604278167_888c6d84ab_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newItemInfoRunnable(AudioItem item) {
        return new Audioplayer_1604278167_888c6d84ab_ItemInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoFailedRunnable() {
        return new Audioplayer_1604278167_888c6d84ab_TrackInfoFailedRunnable(this);
    }

    @Override
    String getDownloadMessage() {
        return downloadMessage;
    }

    @Override
    boolean isTrackInfoShown() {
        return showingTrackInfo;
    }

    @Override
    String[] getInfoFields() {
        return new String[] {infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription};
    }
}
