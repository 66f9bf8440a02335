/*
 * Holds a playlist's fields and tracks, plus two helpers that produce one. PlaylistStore writes it
 * to and reads it from an app-private file with Data streams. PlaylistExpander builds it from
 * parallel arrays and turns bare file names into URLs. Each helper does its work in one call,
 * which may run on another thread, and has volatile pending, running and cancel flags that other
 * threads can poll or set meanwhile. Cancellation is checked only between tracks, so a cancel
 * never stops partway through the fixed fields.
 */
package com.ixvino.lgucacahandkaoffln;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A named list of tracks with the details the playlist managers carry across an expansion.
 * PlaylistStore keeps it in an app-private file; PlaylistExpander builds it from string arrays.
 */
public class Playlist {
    public final String id;
    public final String name;
    public String description;
    public long modified;
    public long created;
    public int flags;
    public String folder;
    public String urlPrefix;
    public String fileExtension;
    public String defaultTrackType;
    public int currentIndex;
    public int shuffleMode;
    public int repeatMode;
    public long currentPosition;
    public String metadata;
    public String settings;
    public String attributes;
    public String extras;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Compares every field and the tracks element by element through List.equals. Most fields can
     * change, so a playlist modified while used as a hash key is no longer found.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) o;
        return Objects.equals(id, other.id) && Objects.equals(name, other.name)
                && Objects.equals(description, other.description) && modified == other.modified
                && created == other.created && flags == other.flags
                && Objects.equals(folder, other.folder) && Objects.equals(urlPrefix, other.urlPrefix)
                && Objects.equals(fileExtension, other.fileExtension)
                && Objects.equals(defaultTrackType, other.defaultTrackType)
                && currentIndex == other.currentIndex && shuffleMode == other.shuffleMode
                && repeatMode == other.repeatMode && currentPosition == other.currentPosition
                && Objects.equals(metadata, other.metadata) && Objects.equals(settings, other.settings)
                && Objects.equals(attributes, other.attributes) && Objects.equals(extras, other.extras)
                && tracks.equals(other.tracks);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, description, modified, created, flags, folder, urlPrefix,
                fileExtension, defaultTrackType, currentIndex, shuffleMode, repeatMode,
                currentPosition, metadata, settings, attributes, extras, tracks);
    }

    /**
     * Writes a playlist to, or reads one from, a file in the app's private files. The file starts
     * with a magic number and the time it was written, so open can check the age without reading
     * the tracks.
     */
    public static class PlaylistStore {
        public enum CancelMode {
            NONE, CANCEL
        }

        private static final int MAGIC = 0x504c5354; // "PLST"

        /**
         * Set from the main thread; a read or write under way stops before its next track and
         * throws an IOException.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;

        /** The time the file was written, set by open. */
        public long timestamp;

        /**
         * Set by the one-argument constructor or by read. write dereferences it, so a store made
         * with the no-argument constructor must read before it writes.
         */
        private Playlist playlist;
        /**
         * Set by open and used by read, so open must run first.
         */
        private String filename;
        /**
         * The flags are volatile so that pollers on other threads see the worker's updates. failed
         * is never cleared: after one failure, hasError stays true for later operations on the
         * same store.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean failed;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the header of the file: throws FileNotFoundException when there is none.
         */
        public void open(Context context, String filename) throws IOException {
            this.filename = filename;
            load(context, false);
        }

        /**
         * Reads the playlist from the file that open found.
         */
        public Playlist read(Context context) throws IOException {
            load(context, true);
            return playlist;
        }

        private void load(Context context, boolean tracksToo) throws IOException {
            pending = false;
            running = true;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                if (in.readInt() != MAGIC) {
                    throw new IOException(filename + " is not a playlist file");
                }
                timestamp = in.readLong();
                if (tracksToo) {
                    // Java evaluates arguments left to right, so id is read before name, as write
                    // stores them. Every field below must keep the order and type used in write.
                    Playlist read = new Playlist(readString(in), readString(in));
                    read.description = readString(in);
                    read.modified = in.readLong();
                    read.created = in.readLong();
                    read.flags = in.readInt();
                    read.folder = readString(in);
                    read.urlPrefix = readString(in);
                    read.fileExtension = readString(in);
                    read.defaultTrackType = readString(in);
                    read.currentIndex = in.readInt();
                    read.shuffleMode = in.readInt();
                    read.repeatMode = in.readInt();
                    read.currentPosition = in.readLong();
                    read.metadata = readString(in);
                    read.settings = readString(in);
                    read.attributes = readString(in);
                    read.extras = readString(in);
                    // A count of zero or less adds no tracks. playlist is assigned only after the
                    // loop, so a cancel or a short file leaves the earlier playlist in place.
                    for (int count = in.readInt(); count > 0; count--) {
                        checkCancel();
                        // Left to right again: url, title, description, type, the order write
                        // uses.
                        read.tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                    }
                    playlist = read;
                }
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                running = false;
            }
        }

        /**
         * Writes to a temporary file and renames it, so a failed or cancelled write leaves the
         * file as it was.
         */
        public void write(Context context, String filename) throws IOException {
            pending = false;
            running = true;
            // The temporary file sits beside the target. MODE_PRIVATE replaces any leftover from
            // an earlier run instead of appending to it.
            String temp = filename + ".tmp";
            try {
                long now = System.currentTimeMillis();
                try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(temp, Context.MODE_PRIVATE)))) {
                    out.writeInt(MAGIC);
                    out.writeLong(now);
                    writeString(out, playlist.id);
                    writeString(out, playlist.name);
                    writeString(out, playlist.description);
                    out.writeLong(playlist.modified);
                    out.writeLong(playlist.created);
                    out.writeInt(playlist.flags);
                    writeString(out, playlist.folder);
                    writeString(out, playlist.urlPrefix);
                    writeString(out, playlist.fileExtension);
                    writeString(out, playlist.defaultTrackType);
                    out.writeInt(playlist.currentIndex);
                    out.writeInt(playlist.shuffleMode);
                    out.writeInt(playlist.repeatMode);
                    out.writeLong(playlist.currentPosition);
                    writeString(out, playlist.metadata);
                    writeString(out, playlist.settings);
                    writeString(out, playlist.attributes);
                    writeString(out, playlist.extras);
                    out.writeInt(playlist.tracks.size());
                    for (AudioItem track : playlist.tracks) {
                        checkCancel();
                        writeString(out, track.url);
                        writeString(out, track.title);
                        writeString(out, track.description);
                        writeString(out, track.type);
                    }
                }
                // renameTo returns false instead of throwing, so this turns a failed rename into
                // an IOException that gets the same cleanup. The stream is already closed here.
                if (!context.getFileStreamPath(temp).renameTo(context.getFileStreamPath(filename))) {
                    throw new IOException("cannot replace " + filename);
                }
                // timestamp changes only after a successful rename, so it keeps its old value when
                // a write fails.
                timestamp = now;
            } catch (IOException e) {
                // Removes the partial temporary file. The target is untouched, since only the
                // rename replaces it. A cancelled write also ends here and sets failed.
                context.getFileStreamPath(temp).delete();
                failed = true;
                throw e;
            } finally {
                running = false;
            }
        }

        private void checkCancel() throws IOException {
            if (cancelMode == CancelMode.CANCEL) {
                throw new InterruptedIOException("cancelled");
            }
        }

        /**
         * Writes an int byte count and then the UTF-8 bytes, or -1 and no bytes for null. This
         * keeps null and "" apart, since "" is written as 0. For "é" it writes 2 and then its two
         * bytes.
         */
        private static void writeString(DataOutputStream out, String value) throws IOException {
            if (value == null) {
                out.writeInt(-1);
            } else {
                byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
                out.writeInt(bytes.length);
                out.write(bytes);
            }
        }

        /**
         * Any negative length reads as null. readFully throws EOFException if the file ends before
         * length bytes.
         */
        private static String readString(DataInputStream in) throws IOException {
            int length = in.readInt();
            if (length < 0) {
                return null;
            }
            byte[] bytes = new byte[length];
            in.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }

        /**
         * Reports that a cancel was requested, not that an operation stopped. cancelMode stays
         * CANCEL until reset, so later reads or writes throw at their first track.
         */
        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCEL;
        }

        public boolean hasError() {
            return failed;
        }

        public boolean isRunning() {
            return running;
        }

        /** True from creation until an operation starts. */
        public boolean isPending() {
            return pending;
        }
    }

    /**
     * Builds a playlist with the given id and name, the fields set on the expander, and one track
     * for each entry of the arrays given to addTracks.
     */
    public static class PlaylistExpander {
        public String description;
        public long modified;
        public long created;
        public int flags;
        public String folder;
        public String urlPrefix;
        public String fileExtension;
        public String defaultTrackType;
        public int currentIndex;
        public int shuffleMode;
        public int repeatMode;
        public long currentPosition;
        public String metadata;
        public String settings;
        public String attributes;
        public String extras;

        private final String id;
        private final String name;
        /**
         * Set by addTracks, which must run before build. build walks files and reads the other
         * arrays at the same index, so each must be at least as long as files.
         */
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * Returns null when cancelled.
         */
        public Playlist build() {
            // pending turns false before work starts. running is cleared in finally even when
            // build returns null or throws.
            pending = false;
            running = true;
            try {
                Playlist playlist = new Playlist(id, name);
                playlist.description = description;
                playlist.modified = modified;
                playlist.created = created;
                playlist.flags = flags;
                playlist.folder = folder;
                playlist.urlPrefix = urlPrefix;
                playlist.fileExtension = fileExtension;
                playlist.defaultTrackType = defaultTrackType;
                playlist.currentIndex = currentIndex;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.currentPosition = currentPosition;
                playlist.metadata = metadata;
                playlist.settings = settings;
                playlist.attributes = attributes;
                playlist.extras = extras;
                // Checked before each track. A cancel after the last track is caught at the
                // return.
                for (int i = 0; i < files.length; i++) {
                    if (cancelled) {
                        return null;
                    }
                    // A null or empty type falls back to defaultTrackType, which may itself be
                    // null.
                    String type = isEmpty(trackTypes[i]) ? defaultTrackType : trackTypes[i];
                    playlist.tracks.add(new AudioItem(resolve(files[i]), titles[i], descriptions[i], type));
                }
                return cancelled ? null : playlist;
            } finally {
                running = false;
            }
        }

        /**
         * A file with a scheme is kept as it is. Otherwise urlPrefix, folder and file are joined
         * with single slashes, and fileExtension is appended if the file has no extension.
         */
        private String resolve(String file) {
            if (file != null && file.matches("[A-Za-z][A-Za-z0-9+.-]*:.*")) {
                return file;
            }
            String url = join(join(urlPrefix, folder), file);
            String lastSegment = url.substring(url.lastIndexOf('/') + 1);
            // A null or empty file gets no extension, so the result is only prefix and folder
            // joined. If url has no slash, the whole url is the last segment.
            if (!isEmpty(fileExtension) && !isEmpty(file) && lastSegment.indexOf('.') < 0) {
                url += fileExtension.startsWith(".") ? fileExtension : "." + fileExtension;
            }
            return url;
        }

        /**
         * Strips every trailing slash from left and every leading slash from right, then joins
         * them with one slash, so "a//" and "/b" give "a/b". If one side is empty, the other is
         * returned with its slashes intact, and two empty sides give "".
         */
        private static String join(String left, String right) {
            if (isEmpty(left)) {
                return isEmpty(right) ? "" : right;
            }
            if (isEmpty(right)) {
                return left;
            }
            return left.replaceAll("/+$", "") + "/" + right.replaceAll("^/+", "");
        }

        private static boolean isEmpty(String value) {
            return value == null || value.isEmpty();
        }

        /**
         * Only sets the flag. build notices it before the next track and returns null.
         */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /** True from creation until build starts. */
        public boolean isPending() {
            return pending;
        }
    }
}
