package com.ixvino.lgucacahandkaoffln;

/**
 * Gets the tags that TrackInfo read, on the main thread: null where the file has none.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
