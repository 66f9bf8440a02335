/*
 * Runs each of three player screens through opening a served URL; each screen is paired with the
 * line it shows after Album. ShadowRetriever replaces Robolectric's retriever shadow so that
 * getEmbeddedPicture returns a cover registered per path. Tests register tags and covers for the
 * path the screen downloads to (downloadPath) and open the screen, which must first show progress
 * dialog 3. They then wait until that dialog is gone and read the message of info dialog 2, or the
 * toast when reading fails.
 */
package com.ixvino.lgucacahandkaoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = AudioplayerTest.ShadowRetriever.class)
public class AudioplayerTest {

    /** Gives a file its embedded cover, which Robolectric's own shadow doesn't read. */
    @Implements(MediaMetadataRetriever.class)
    public static class ShadowRetriever extends ShadowMediaMetadataRetriever {
        /**
         * Static, so it outlives shadow instances; setUp clears it so covers from one test never
         * reach the next.
         */
        static final Map<String, byte[]> covers = new HashMap<>();
        private String path;

        @Implementation
        @Override
        protected void setDataSource(String path) {
            // Remembers the path so getEmbeddedPicture can look up the cover of the file last set;
            // it returns null when no cover was put.
            this.path = path;
            super.setDataSource(path);
        }

        @Implementation
        protected byte[] getEmbeddedPicture() {
            return covers.get(path);
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audioplayer_1604278167_888c6d84ab.class, "Year: 1999"},
                {Audioplayer_1604278809_1e8f55f22d.class, "Genre: Jazz"},
                {Audioplayer_1604281886_0b0196d6fe.class, "Artwork: file://"}});
    }

    private final Class<? extends AudioplayerActivity> screen;
    private final String tagLine;
    private ServiceHost host;
    private String base;

    public AudioplayerTest(Class<? extends AudioplayerActivity> screen, String tagLine) {
        this.screen = screen;
        this.tagLine = tagLine;
    }

    @Before
    public void setUp() throws IOException {
        host = new ServiceHost();
        base = host.serve("audio".getBytes());
        ShadowRetriever.covers.clear();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Where the screen downloads the URL to, which is where the device reads the tags. */
    private String downloadPath(String url) {
        // Must produce the same name the screen uses, or the tags registered here are never found.
        // For example, a URL whose hashCode is 255 gives "audio-ff"; negative hash codes give
        // eight hex digits because toHexString is unsigned.
        return new File(host.app.getCacheDir(), "audio-" + Integer.toHexString(url.hashCode())).getPath();
    }

    private AudioplayerActivity activity;

    private void open(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), host.app, screen)
                .putExtra(AudioplayerActivity.EXTRA_TITLE, "Song")
                .putExtra(AudioplayerActivity.EXTRA_DESCRIPTION, "A song");
        activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Right after setup, the screen shows a ProgressDialog under id 3.
        assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
    }

    private String infoShown() {
        // Waits until the latest dialog is no longer the progress dialog, then checks it is
        // showing, is the dialog with id 2, and that dialog 3 is gone.
        host.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(dialog, shadowOf(activity).getDialogById(2));
        assertNull(shadowOf(activity).getDialogById(3));
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    @Test
    public void showsTheTagsOfTheDownloadedFile() {
        String url = base + "/song.mp3";
        String path = downloadPath(url);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Best");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        ShadowRetriever.covers.put(path, new byte[] {1, 2});
        open(url);
        String text = infoShown();
        // The title comes from the intent extra and the rest from the tags; the line after Album
        // differs per screen.
        assertTrue(text, text.contains("Title: Song\nArtist: Ann\nAlbum: Best\n" + tagLine));
        // Comment stays empty because no comment tag was registered, and Description comes from
        // the intent extra.
        assertTrue(text, text.endsWith("Comment: \nDescription: A song"));
        // The cover bytes are written next to the download, at the download path + ".cover".
        assertTrue(new File(path + ".cover").exists());
    }

    @Test
    public void aFileWithoutTagsShowsTheItemAlone() {
        open(base + "/song.mp3");
        // replaceAll(" .*", " ") keeps each label and drops its value, turning "Year: 1999" into
        // "Year: ", so an untagged file shows every label with nothing after it.
        assertEquals("Title: Song\nArtist: \nAlbum: \n" + tagLine.replaceAll(" .*", " ")
                + "\nComment: \nDescription: A song", infoShown());
    }

    @Test
    public void unreadableTagsShowAToastAndNoInfo() {
        String url = base + "/song.mp3";
        // The exception registered for the download path makes setDataSource fail; the screen must
        // then show the "Unable to get track info" toast and neither dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(downloadPath(url)), new IllegalArgumentException());
        open(url);
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
    }

    @Test
    public void aFailedDownloadShowsItsMessageThenTheItem() {
        // The 404 still ends in the info dialog built from the intent extras, after a toast
        // carrying the download's message.
        open(base + "/missing.mp3");
        String text = infoShown();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("404"));
        assertTrue(text, text.startsWith("Title: Song\nArtist: \n") && text.endsWith("Description: A song"));
    }
}
