package com.ixvino.lgucacahandkaoffln;

/**
 * Keeps the playlist that the playlist managers last loaded or expanded.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void playlistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void playlistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
