/*
 * The artwork variant of AudioplayerActivity: the constructor passes R.string.artwork as the
 * fourth info label. Each factory returns the matching companion class bound to this screen, and
 * those classes write the package-private fields below.
 */
package com.ixvino.lgucacahandkaoffln;

/**
 * An audio player screen that shows the track's artwork URL.
 */
public class Audioplayer_1604281886_0b0196d6fe extends AudioplayerActivity {
    /**
     * Set only by the download listener for statuses -3 and -1, and shown in the failure toast.
     */
    String downloadError;
    /**
     * Order must match composeInfoText's labels: title, artist, album, artwork, comment,
     * description.
     */
    String infoTitle, infoArtist, infoAlbum, infoArtworkUrl, infoComment, infoDescription;
    boolean trackInfoShown;

    public Audioplayer_1604281886_0b0196d6fe() {
        super(R.string.artwork);
    }

    @Override
    Downloader.DownloadListener newDownloadListener(AudioItem item) {
        return new Audioplayer_1604281886_0b0196d6fe_DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1604281886_0b0196d6fe_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newItemInfoRunnable(AudioItem item) {
        return new Audioplayer_1604281886_0b0196d6fe_ItemInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoFailedRunnable() {
        return new Audioplayer_1604281886_0b0196d6fe_TrackInfoFailedRunnable(this);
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
