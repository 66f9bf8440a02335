/*
 * Robolectric tests for Playlist's file store and track expander. They cover writing a playlist to
 * app-private storage and reading it back, failing on missing, non-playlist or truncated files,
 * honouring cancellation, and building tracks from parallel arrays. All tests share the
 * Robolectric application, so files they write land in its files directory and show up in
 * fileList.
 */
package com.ixvino.lgucacahandkaoffln;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Calls open before read, the order the store needs; a missing name already fails in open with
     * FileNotFoundException.
     */
    private Playlist readBack(String filename) throws IOException {
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.open(app, filename);
        return store.read(app);
    }

    @Test
    public void thePreferencesNameOpensTheStoredStatus() {
        // Mode 0 is private. The test passes only if the preferences name the manager hands out
        // and the "STATUS" key are the same ones readStatus reads.
        app.getSharedPreferences(Audioplayer_1604278809_1e8f55f22d_PlaylistManager.getPreferencesName(), 0)
                .edit().putString("STATUS", "SAVED").commit();
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1604278809_1e8f55f22d_PlaylistManager.readStatus(app));
    }

    @Test
    public void storeReplacesTheFileWithEveryFieldTrackAndTheTimeOfWriting() throws IOException {
        // Writing an older playlist first makes the next write a replacement, and the fileList
        // check below shows that no second or temporary file is left behind.
        new Playlist.PlaylistStore(new Playlist("old", "Old")).write(app, "list");
        Playlist playlist = PlaylistManagerTest.input();
        playlist.extras = null;
        // Non-ASCII text plus a null and an empty field check that every field survives the round
        // trip unchanged.
        playlist.tracks.add(new AudioItem("https://example.org/für.mp3", "Für Elise", null, ""));
        // Taken before the write, so the stored timestamp must fall between this and the time read
        // right after open.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistStore(playlist).write(app, "list");
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.open(app, "list");
        assertTrue(store.timestamp >= before && store.timestamp <= System.currentTimeMillis());
        assertEquals(playlist, store.read(app));
        assertArrayEquals(new String[] {"list"}, app.fileList());
    }

    @Test
    public void storeFailsOnMissingAndUnparsableFiles() throws IOException {
        assertThrows(FileNotFoundException.class, () -> readBack("none"));
        // Plain text with no playlist structure: open itself must throw and leave hasError set.
        try (OutputStream out = app.openFileOutput("text", 0)) {
            out.write("not a playlist".getBytes());
        }
        Playlist.PlaylistStore text = new Playlist.PlaylistStore();
        assertThrows(IOException.class, () -> text.open(app, "text"));
        assertTrue(text.hasError());
        new Playlist.PlaylistStore(PlaylistManagerTest.input()).write(app, "cut");
        try (RandomAccessFile file = new RandomAccessFile(app.getFileStreamPath("cut"), "rw")) {
            // Cutting the last three bytes off a valid file must make the read fail rather than
            // return a partial playlist.
            file.setLength(file.length() - 3);
        }
        assertThrows(IOException.class, () -> readBack("cut"));
    }

    @Test
    public void cancelStopsWriteReadAndExpansion() throws IOException {
        Playlist old = PlaylistManagerTest.input();
        new Playlist.PlaylistStore(old).write(app, "list");
        Playlist changed = PlaylistManagerTest.input();
        changed.extras = "changed";
        Playlist.PlaylistStore writer = new Playlist.PlaylistStore(changed);
        // CANCEL makes write throw, and the old file must still read back unchanged with no extra
        // file left.
        writer.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
        assertThrows(IOException.class, () -> writer.write(app, "list"));
        assertTrue(writer.isCancelled());
        assertEquals(old, readBack("list"));
        assertArrayEquals(new String[] {"list"}, app.fileList());

        Playlist.PlaylistStore reader = new Playlist.PlaylistStore();
        reader.open(app, "list");
        // Cancelling after a successful open still stops the read that follows.
        reader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
        assertThrows(IOException.class, () -> reader.read(app));

        String[] files = {"dawn"};
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "P").addTracks(files, files, files, files);
        // Cancelled before build, so build returns null instead of a playlist.
        expander.cancel();
        assertNull(expander.build());
        assertTrue(expander.isCancelled());
    }

    @Test
    public void expanderResolvesFilesAndDefaultsEmptyTypes() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "P");
        expander.urlPrefix = "https://example.org/";
        expander.folder = "/audio/";
        expander.fileExtension = ".mp3";
        expander.defaultTrackType = "music";
        String[] files = {"dawn", "/dusk.ogg", "v1.2/night", "file:///sdcard/noon"};
        String[] texts = {"t", null, "t", "t"};
        // Types "" and null both fall back to defaultTrackType "music", while "speech" is kept; a
        // null text gives null in both text fields.
        assertEquals(Arrays.asList(
                new AudioItem("https://example.org/audio/dawn.mp3", "t", "t", "speech"),
                new AudioItem("https://example.org/audio/dusk.ogg", null, null, "music"),
                new AudioItem("https://example.org/audio/v1.2/night.mp3", "t", "t", "music"),
                new AudioItem("file:///sdcard/noon", "t", "t", "music")),
                expander.addTracks(files, texts, texts, new String[] {"speech", "", null, ""}).build().tracks);
    }
}
