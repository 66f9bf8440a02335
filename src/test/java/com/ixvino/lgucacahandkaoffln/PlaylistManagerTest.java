/*
 * Runs four playlist manager classes through their intents. Each manager has its own id in its
 * action, broadcast and class names, and its own static accessors, passed in as method references.
 * A row gives the id, the four Playlist fields that manager keeps through expansion, the setter
 * and getter of its current playlist, a load-intent factory and a status reader. Tests start
 * intents through the host, await the manager's broadcasts and compare the resulting playlist with
 * one built field by field. setUp clears both the manager's playlist and AudioService.playlist.
 */
package com.ixvino.lgucacahandkaoffln;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Runs each of the four playlist managers, which differ only in names, through its intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * All four managers share this extra prefix; only the action and broadcast names carry the id.
     */
    private static final String EXTRA = "com.ixvino.lgucacahandkaoffln.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The second string lists the only fields expected to survive expansion; every other field
        // must end up with the new Playlist's default.
        return Arrays.asList(
                manager("1604277853_cfcdb1314a", "description modified created flags",
                        Audioplayer_1604277853_cfcdb1314a_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1604277853_cfcdb1314a_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1604277853_cfcdb1314a_PlaylistManager::newLoadIntent,
                        Audioplayer_1604277853_cfcdb1314a_PlaylistManager::readStatus),
                manager("1604278167_888c6d84ab", "folder urlPrefix fileExtension defaultTrackType",
                        Audioplayer_1604278167_888c6d84ab_PlaylistManager::setLoadedPlaylist,
                        Audioplayer_1604278167_888c6d84ab_PlaylistManager::getLoadedPlaylist,
                        Audioplayer_1604278167_888c6d84ab_PlaylistManager::createLoadIntent,
                        Audioplayer_1604278167_888c6d84ab_PlaylistManager::readStatus),
                manager("1604278809_1e8f55f22d", "currentIndex shuffleMode repeatMode currentPosition",
                        Audioplayer_1604278809_1e8f55f22d_PlaylistManager::setLoadedPlaylist,
                        Audioplayer_1604278809_1e8f55f22d_PlaylistManager::getLoadedPlaylist,
                        Audioplayer_1604278809_1e8f55f22d_PlaylistManager::createLoadIntent,
                        Audioplayer_1604278809_1e8f55f22d_PlaylistManager::readStatus),
                manager("1604281886_0b0196d6fe", "metadata settings attributes extras",
                        Audioplayer_1604281886_0b0196d6fe_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1604281886_0b0196d6fe_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1604281886_0b0196d6fe_PlaylistManager::createLoadIntent,
                        Audioplayer_1604281886_0b0196d6fe_PlaylistManager::readStatus));
    }

    private static Object[] manager(String id, String copies, Consumer<Playlist> set, Supplier<Playlist> get,
            BiFunction<Context, String, Intent> load, Function<ContextWrapper, PlaylistStatus> status) {
        return new Object[] {id, copies, set, get, load, status};
    }

    private final String id;
    private final String copies;
    private final Consumer<Playlist> set;
    private final Supplier<Playlist> get;
    private final BiFunction<Context, String, Intent> load;
    private final Function<ContextWrapper, PlaylistStatus> status;
    private ServiceHost host;

    public PlaylistManagerTest(String id, String copies, Consumer<Playlist> set, Supplier<Playlist> get,
            BiFunction<Context, String, Intent> load, Function<ContextWrapper, PlaylistStatus> status) {
        this.id = id;
        this.copies = copies;
        this.set = set;
        this.get = get;
        this.load = load;
        this.status = status;
    }

    /** A playlist with every field set, each to its own value. */
    static Playlist input() {
        // Every field gets a distinct value so a wrongly copied field cannot match by chance; the
        // single track must be gone after expansion.
        Playlist playlist = new Playlist("p1", "Favourites");
        playlist.description = "Calm";
        playlist.modified = 2;
        playlist.created = 1;
        playlist.flags = 4;
        playlist.folder = "audio";
        playlist.urlPrefix = "https://example.org";
        playlist.fileExtension = "mp3";
        playlist.defaultTrackType = "podcast";
        playlist.currentIndex = 1;
        playlist.shuffleMode = 3;
        playlist.repeatMode = 2;
        playlist.currentPosition = 5000;
        playlist.metadata = "m";
        playlist.settings = "s";
        playlist.attributes = "a";
        playlist.extras = "e";
        playlist.tracks.add(new AudioItem("old.mp3", "Old", "Gone after expanding", "music"));
        return playlist;
    }

    @Before
    public void setUp() {
        // The managers and AudioService keep the playlist in static fields, which would otherwise
        // carry over between tests.
        set.accept(null);
        AudioService.playlist = null;
        host = new ServiceHost().listen(broadcast("PLAYLIST_LOADED"), broadcast("PLAYLIST_NOT_LOADED"),
                broadcast("PLAYLIST_EXPANDED"), broadcast("PLAYLIST_SAVED"), broadcast("ERROR"));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private String broadcast(String name) {
        return "com.ixvino.lgucacahandkaoffln.Audioplayer_" + id + ".PlaylistManager.broadcast." + name;
    }

    private Intent intent(String action) {
        // The action is named ".PlaylistManager.action." while the class is "_PlaylistManager";
        // setClassName sends the intent to that component.
        return new Intent("com.ixvino.lgucacahandkaoffln.Audioplayer_" + id + ".PlaylistManager.action." + action)
                .setClassName(host.app, "com.ixvino.lgucacahandkaoffln.Audioplayer_" + id + "_PlaylistManager");
    }

    private Intent expand() {
        // EXPAND reads four parallel array resources: files, titles, descriptions and track types.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.sample_playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.sample_playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.sample_playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.sample_playlist_track_types);
    }

    /**
     * Returns the STATUS extra of the awaited broadcast, such as NOT_FOUND or STALE.
     */
    private String awaitStatus(String broadcast) {
        return host.await(broadcast(broadcast)).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        host.start(load.apply(host.app, "missing"));
        assertEquals("NOT_FOUND", awaitStatus("PLAYLIST_NOT_LOADED"));
        assertEquals(PlaylistStatus.NOT_FOUND, status.apply(host.app));
    }

    @Test
    public void expandSavesAndANewInstanceLoadsTheSavedPlaylist() throws Exception {
        Playlist input = input();
        set.accept(input);
        // With SAVE_AFTER_EXPANDING and FILENAME, a single intent expands and then saves to
        // "list"; exactly PLAYLIST_EXPANDED and then PLAYLIST_SAVED must be broadcast.
        host.start(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "list"));
        host.await(broadcast("PLAYLIST_SAVED"));
        List<String> actions = new ArrayList<>();
        host.broadcasts.forEach(intent -> actions.add(intent.getAction()));
        assertEquals(Arrays.asList(broadcast("PLAYLIST_EXPANDED"), broadcast("PLAYLIST_SAVED")), actions);

        Playlist expected = new Playlist("p1", "Favourites");
        // Copies each listed field from the input by reflection; all other fields keep the
        // constructor's values.
        for (String field : copies.split(" ")) {
            Playlist.class.getField(field).set(expected, Playlist.class.getField(field).get(input));
        }
        // Only the 888c manager keeps urlPrefix, folder and fileExtension. For it, "morning"
        // becomes prefix + "/" + folder "audio" + "/morning." + "mp3"; evening.ogg keeps its own
        // extension; the other managers leave both names as they stand.
        boolean resolves = expected.urlPrefix != null;
        String at = resolves ? "https://example.org/audio/" : "";
        expected.tracks.add(new AudioItem(at + (resolves ? "morning.mp3" : "morning"), "Morning", "Birds at dawn", "music"));
        // Evening's type is whatever expected holds: "podcast" where defaultTrackType is copied,
        // otherwise the constructor's value.
        expected.tracks.add(new AudioItem(at + "evening.ogg", "Evening", "Crickets at dusk", expected.defaultTrackType));
        expected.tracks.add(new AudioItem("https://example.org/audio/night.mp3", "Night", "Rain at night", "speech"));
        assertEquals(expected, get.get());
        assertEquals(expected, AudioService.playlist);

        // Stops the host, drops its services and broadcasts, and clears the playlist, so the
        // loaded result can only come from the saved file.
        host.stop();
        host.services.clear();
        host.broadcasts.clear();
        set.accept(null);
        host.start(load.apply(host.app, "list"));
        assertEquals("p1", host.await(broadcast("PLAYLIST_LOADED")).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(expected, get.get());
        assertEquals(expected, AudioService.playlist);
    }

    @Test
    public void loadOfAFileOlderThanMaxAgeIsStale() throws Exception {
        set.accept(input());
        host.start(intent("SAVE").putExtra(EXTRA + "FILENAME", "list"));
        host.await(broadcast("PLAYLIST_SAVED"));
        // The sleep makes the saved file at least 50 ms old, older than the 10 ms
        // MAX_AGE_MILLISECS, so the load reports STALE.
        Thread.sleep(50);
        host.start(load.apply(host.app, "list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", awaitStatus("PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void saveWithoutFilenameAndExpandWithoutPlaylistFail() {
        set.accept(input());
        // SAVE without FILENAME ends in ERROR_SAVING; EXPAND with no current playlist ends in
        // ERROR_EXPANDING.
        host.start(intent("SAVE"));
        assertEquals("ERROR_SAVING", awaitStatus("ERROR"));
        set.accept(null);
        host.broadcasts.clear();
        host.start(expand());
        assertEquals("ERROR_EXPANDING", awaitStatus("ERROR"));
    }

    @Test
    public void cancelStopsTheLoadAndTheExpandAfterIt() {
        set.accept(input());
        // A CANCEL sent before LOAD turns the missing-file load into CANCELLED_LOADING instead of
        // NOT_FOUND, and the following EXPAND still ends as CANCELLED_EXPANDING.
        host.start(intent("CANCEL"));
        host.start(load.apply(host.app, "missing"));
        assertEquals("CANCELLED_LOADING", awaitStatus("ERROR"));
        host.broadcasts.clear();
        host.start(expand());
        assertEquals("CANCELLED_EXPANDING", awaitStatus("ERROR"));
    }
}
