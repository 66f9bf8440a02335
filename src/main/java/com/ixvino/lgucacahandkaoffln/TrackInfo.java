package com.ixvino.lgucacahandkaoffln;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The tags of an audio file: artist, album, year, genre, and a file URL of the cover it embeds
 * (saved beside it; empty where it has none).
 */
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";
    public String artworkUrl = "";

    /**
     * Reads the file's tags off the main thread. The callback gets them on the main thread, null
     * where the file has none; failure runs on the main thread when they can't be read.
     */
    public static void read(final String path, final TrackInfoCallback callback, final Runnable failure) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final TrackInfo trackInfo = read(path);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTrackInfo(trackInfo);
                        }
                    });
                } catch (RuntimeException | IOException e) {
                    mainHandler.post(failure);
                }
            }
        }).start();
    }

    private static TrackInfo read(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            TrackInfo trackInfo = new TrackInfo();
            String[] tags = {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)};
            byte[] picture = retriever.getEmbeddedPicture();
            if (picture != null) {
                File cover = new File(path + ".cover");
                try (FileOutputStream out = new FileOutputStream(cover)) {
                    out.write(picture);
                }
                trackInfo.artworkUrl = Uri.fromFile(cover).toString();
            } else if (tags[0] == null && tags[1] == null && tags[2] == null && tags[3] == null) {
                return null;
            }
            trackInfo.artist = tags[0] != null ? tags[0] : "";
            trackInfo.album = tags[1] != null ? tags[1] : "";
            trackInfo.year = tags[2] != null ? tags[2] : "";
            trackInfo.genre = tags[3] != null ? tags[3] : "";
            return trackInfo;
        } finally {
            retriever.release();
        }
    }
}
