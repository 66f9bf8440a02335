/*
 * Drives Downloader directly with a listener that stores the final DownloadResult and records each
 * status as "code message", downloading into a file named download in the cache directory. One
 * test downloads a page that is not audio: it must fail with a text/html message, report it with
 * code -1 and leave no file. The other cancels a running download through FileDownloader's CANCEL
 * intent: it must report -3 "Download cancelled" and leave no file.
 */
package com.ixvino.lgucacahandkaoffln;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    private final List<String> statuses = new ArrayList<>();
    private DownloadResult result;
    private ServiceHost host;
    private String base;
    private File file;

    @Before
    public void setUp() throws IOException {
        host = new ServiceHost();
        base = host.serve("audio".getBytes());
        file = new File(host.app.getCacheDir(), "download");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * The item carries only the URL and the title "Song"; both other fields are empty.
     */
    private void download(String url) {
        new Downloader(host.app, new Downloader.DownloadListener() {
            @Override
            public void onDownloadFinished(DownloadResult downloadResult) {
                result = downloadResult;
            }

            @Override
            public void onDownloadStatus(String message, int code) {
                statuses.add(code + " " + message);
            }
        }).download(new AudioItem(url, "Song", "", ""), file);
    }

    @Test
    public void aPageThatIsNotAudioIsAnError() {
        download(base + "/page");
        host.runUntil(() -> result != null);
        assertFalse(result.success);
        assertTrue(result.message, result.message.contains("text/html"));
        assertTrue(statuses.contains("-1 " + result.message));
        assertFalse(file.exists());
    }

    @Test
    public void aDownloadCancelledElsewhereIsReportedAndRemoved() {
        String url = base + "/slow.mp3";
        download(url);
        // Waits until bytes have arrived, so the cancel reaches a download that is still running.
        host.runUntil(() -> file.length() > 0);
        // The cancel is not sent to this Downloader; it is a CANCEL intent to FileDownloader that
        // names the same URL in FROM_URI, and the download must still stop.
        host.start(new Intent("com.ixvino.lgucacahandkaoffln.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra("com.ixvino.lgucacahandkaoffln.extra.FROM_URI", url));
        host.runUntil(() -> result != null);
        assertFalse(result.success);
        assertTrue(statuses.toString(), statuses.contains("-3 Download cancelled"));
        assertFalse(file.exists());
    }
}
