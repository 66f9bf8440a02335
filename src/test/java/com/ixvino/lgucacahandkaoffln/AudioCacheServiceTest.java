/*
 * Tests AudioCacheService by starting it with intents inside a ServiceHost. The host serves one
 * fixed byte payload over HTTP and records the broadcasts it listens for. Each test starts an
 * action with a FROM_URI extra, drives the host until a broadcast or item status appears, then
 * checks the files on disk, the item statuses and the cache files saved in the app's file
 * directory. setUp registers caches a, b and c before every test. readCache parses a saved cache
 * file back into an AudioCacheMap. The last test checks AudioCacheMap's least-recently-used
 * eviction on its own, without the service.
 */
package com.ixvino.lgucacahandkaoffln;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action and broadcast name shares this prefix: actions add "action." and broadcasts add
     * "broadcast.".
     */
    private static final String CACHE = "com.ixvino.lgucacahandkaoffln.AudioCache.";
    private static final String DOWNLOADED = CACHE + "broadcast.DOWNLOADED";
    private static final String ERROR = CACHE + "broadcast.ERROR";
    private static final String LOADED = CACHE + "broadcast.LOADED";
    private static final String EXTRA = "com.ixvino.lgucacahandkaoffln.extra.";
    /**
     * The host serves these bytes for every audio URL, and the tests compare each downloaded file
     * with them byte for byte.
     */
    private final byte[] audio = "ID3 audio bytes".getBytes();
    private ServiceHost host;
    private String base;

    @Before
    public void setUp() throws IOException {
        // The host is told to listen for these actions; count, received and await look up
        // broadcasts of these actions.
        host = new ServiceHost().listen(CACHE + "broadcast.DOWNLOADING", DOWNLOADED, ERROR, LOADED,
                CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED", CACHE + "broadcast.SAVED",
                "com.ixvino.lgucacahandkaoffln.FileDownloader.broadcast.PROGRESS");
        // Root URL of the host's server; tests append paths such as /one.mp3, /page, /missing.mp3
        // or /slow.mp3 to it.
        base = host.serve(audio);
        // Each cache name is registered with a null second argument before every test; the reload
        // test registers a again after destroying its service.
        for (String name : new String[] {"a", "b", "c"}) {
            AudioCacheService.registerCache(name, null);
        }
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Builds the intent for CACHE + "action." + action, with the URI as the FROM_URI extra (null
     * where the action takes none), and returns the started instance so tests can call its methods
     * directly.
     */
    private AudioCacheService start(String action, String uri) {
        Intent intent = new Intent(host.app, AudioCacheService.class).setAction(CACHE + "action." + action);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        return (AudioCacheService) host.start(intent);
    }

    /**
     * Counts recorded broadcasts by action, so runUntil can wait for several of one kind, such as
     * two DOWNLOADED for two URLs.
     */
    private long count(String action) {
        return host.broadcasts.stream().filter(intent -> action.equals(intent.getAction())).count();
    }

    /**
     * Parses a saved cache file into a fresh map of capacity 8 with no removal listener;
     * FileInputStream throws if the file was never written.
     */
    private AudioCacheMap readCache(String name) throws IOException {
        AudioCacheMap map = new AudioCacheMap(8, null);
        try (InputStream in = new FileInputStream(host.app.getFileStreamPath(name))) {
            map.read(in);
        }
        return map;
    }

    @Test
    public void downloadsEachUrlIntoTheCacheOnce() throws IOException {
        // The second URL ends in a query string; the check below shows the stored file name still
        // ends in .ogg, so the query does not become part of the extension.
        List<String> urls = Arrays.asList(base + "/one.mp3", base + "/two.ogg?x=1");
        AudioCacheService service = start("DOWNLOAD", urls.get(0));
        start("DOWNLOAD", urls.get(1));
        host.runUntil(() -> count(DOWNLOADED) == 2);
        assertNotNull(host.received(CACHE + "broadcast.DOWNLOADING"));
        assertNotNull(host.received("com.ixvino.lgucacahandkaoffln.FileDownloader.broadcast.PROGRESS"));
        for (String url : urls) {
            File file = new File(service.getPath(url));
            assertTrue(service.isCached(url));
            assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
            // Each file sits directly in the service's cache directory, and its name equals
            // getFileName for the URL.
            assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
            assertEquals(file.getName(), service.getFileName(url));
            assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem(url).status);
        }
        assertTrue(service.getFileName(urls.get(1)).endsWith(".ogg"));

        // A repeat DOWNLOAD of a cached URL is answered with ALREADY_IN_CACHE, no further service
        // start is queued, and the service's last foreground notification is not attached.
        start("DOWNLOAD", urls.get(0));
        host.await(CACHE + "broadcast.ALREADY_IN_CACHE");
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertFalse(shadowOf(service).isLastForegroundNotificationAttached());
    }

    @Test
    public void htmlAndMissingPagesEndInError() {
        AudioCacheService service = start("DOWNLOAD", base + "/page");
        start("DOWNLOAD", base + "/missing.mp3");
        host.runUntil(() -> count(ERROR) == 2);
        // The two error messages are joined starting from "" so the check holds whatever order the
        // errors arrive in: one must mention 404, the other text/html.
        String messages = host.broadcasts.stream().filter(intent -> ERROR.equals(intent.getAction()))
                .map(intent -> intent.getStringExtra(EXTRA + "ERROR_MESSAGE")).reduce("", String::concat);
        assertTrue(messages, messages.contains("404") && messages.contains("text/html"));
        assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(base + "/page").status);
        assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(base + "/missing.mp3").status);
        assertFalse(service.isCached(base + "/page"));
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() {
        String url = base + "/slow.mp3";
        AudioCacheService service = start("DOWNLOAD", url);
        // Waits until the download is running and has written bytes, so the cancel hits a transfer
        // in progress rather than a queued item.
        host.runUntil(() -> service.getItem(url).status == CacheItem.ItemStatus.DOWNLOADING
                && new File(service.getPath(url)).length() > 0);
        service.cancelDownload(url);
        host.runUntil(() -> service.getItem(url).status == CacheItem.ItemStatus.CANCELLED);
        // Cancelling also removes the partly written file.
        assertFalse(new File(service.getPath(url)).exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String url = base + "/one.mp3";
        AudioCacheService service = start("DOWNLOAD", url);
        host.await(DOWNLOADED);
        File file = new File(service.getPath(url));
        start("DELETE", url);
        host.await(CACHE + "broadcast.DELETED");
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void aSavedCacheLoadsIntoANewService() {
        AudioCacheService service = start("START", null);
        // No file a exists yet, so switching to cache a ends in ERROR; the item set beforehand
        // must still be there afterwards.
        service.setItemStatus("http://u/z.mp3", CacheItem.ItemStatus.READY);
        service.setCurrentCache("a");
        host.await(ERROR);
        assertTrue(service.hasItem("http://u/z.mp3"));
        service.startDownload(base + "/one.mp3");
        service.startDownload(base + "/two.mp3");
        host.runUntil(() -> count(DOWNLOADED) == 2);
        // SAVE_CACHE writes the current cache to a file named a, which the second half of the test
        // reads back.
        start("SAVE_CACHE", null);
        host.await(CACHE + "broadcast.SAVED");
        assertTrue(host.app.getFileStreamPath("a").exists());
        String path = service.getPath(base + "/two.mp3");

        // The old service is destroyed and the started-service queue is cleared, so the next START
        // creates a fresh instance that has only the saved file to go on.
        host.services.remove(AudioCacheService.class.getName()).onDestroy();
        shadowOf(host.app).clearStartedServices();
        AudioCacheService.registerCache("a", null);
        AudioCacheService loaded = start("START", null);
        loaded.setCurrentCache("a");
        host.await(LOADED);
        assertTrue(loaded.isCached(base + "/one.mp3"));
        // The path read back equals the one recorded before saving, so paths survive the write and
        // read.
        assertEquals(path, loaded.getPath(base + "/two.mp3"));
    }

    @Test
    public void anUnreadableCacheFileIsAnError() throws IOException {
        // Bytes that are not a cache: switching to c must broadcast ERROR and never LOADED.
        try (OutputStream out = host.app.openFileOutput("c", 0)) {
            out.write("not a cache".getBytes());
        }
        start("START", null).setCurrentCache("c");
        host.await(ERROR);
        assertNull(host.received(LOADED));
    }

    @Test
    public void loadAndMergeJoinsAnotherCacheOnce() throws IOException {
        // Cache b is built by hand with one cached URL and its path, and written in the format
        // AudioCacheMap.read parses.
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setPath("http://b/x.mp3", "/music/x.mp3");
        other.setCached("http://b/x.mp3", true);
        try (OutputStream out = host.app.openFileOutput("b", 0)) {
            other.write(out);
        }
        AudioCacheService service = start("START", null);
        service.setItemStatus("http://a/y.mp3", CacheItem.ItemStatus.READY);
        // The merge adds b's items to the current map: x.mp3 ends up cached, and y.mp3, set
        // beforehand, stays.
        service.loadAndMerge("b");
        host.await(LOADED);
        assertTrue(service.isCached("http://b/x.mp3"));
        assertTrue(service.hasItem("http://a/y.mp3"));
        // After the merge the file b is deleted, so a second loadAndMerge of b starts no service.
        host.runUntil(() -> !host.app.getFileStreamPath("b").exists());

        service.loadAndMerge("b");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheIsRecordedByTheUpdater() throws IOException {
        String url = base + "/one.mp3";
        AudioCacheService service = start("START", null);
        // The download starts while cache a is current, and the switch to b comes before it
        // finishes; the result lands in the saved file a, and the current map never holds the URL.
        service.setCurrentCache("a");
        service.startDownload(url);
        service.setCurrentCache("b");
        host.await(DOWNLOADED);
        AudioCacheMap saved = readCache("a");
        assertTrue(saved.isCached(url));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, saved.getStatus(url));
        assertFalse(service.hasItem(url));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aBoundClientHearsEachStatusChange() {
        AudioCacheService service = start("START", null);
        // Binds through onBind directly and takes the AudioCacheApi from the ServiceBinder,
        // without going through a ServiceConnection.
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent(host.app, AudioCacheService.class))).getService();
        List<CacheItem.ItemStatus> heard = new ArrayList<>();
        api.setStatusListener((file, status) -> heard.add(status));
        api.startDownload(base + "/one.mp3");
        host.await(DOWNLOADED);
        // A single download reports exactly QUEUED, DOWNLOADING and DOWNLOADED, in that order,
        // with no repeats.
        assertEquals(Arrays.asList(CacheItem.ItemStatus.QUEUED, CacheItem.ItemStatus.DOWNLOADING,
                CacheItem.ItemStatus.DOWNLOADED), heard);
    }

    @Test
    public void aFullMapDropsItsLeastRecentlyUsedItemAndFile() throws IOException {
        List<String> dropped = new ArrayList<>();
        // Capacity 2; the listener records each dropped key together with whether its file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> dropped.add(key + " " + deleted));
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = File.createTempFile("item", ".mp3");
            map.setPath("k" + i, files[i].getPath());
            map.setCached("k" + i, true);
            // Reading k0 after every insert keeps it most recently used. After k1 the order is k1,
            // k0; adding k2 goes over capacity, so k1 is dropped and its file deleted.
            map.isCached("k0");
        }
        assertEquals(Arrays.asList("k1 true"), dropped);
        assertFalse(files[1].exists());
        assertFalse(map.hasItem("k1"));
        assertTrue(map.hasItem("k0") && map.hasItem("k2") && files[0].exists());
    }
}
