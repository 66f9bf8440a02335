package com.ixvino.lgucacahandkaoffln;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;

/**
 * What the audio player screens share. A screen is started on an audio URL (the intent's data,
 * with TITLE and DESCRIPTION extras); it downloads the item while dialog 3 says so, then shows the
 * item's track info in dialog 2. The screens differ only in their fields, which their
 * DownloadListener, TrackInfoCallback, ItemInfoRunnable and TrackInfoFailedRunnable classes fill.
 */
public abstract class AudioplayerActivity extends Activity {
    static final String EXTRA_TITLE = "com.ixvino.lgucacahandkaoffln.extra.TITLE";
    static final String EXTRA_DESCRIPTION = "com.ixvino.lgucacahandkaoffln.extra.DESCRIPTION";

    /** The label of the one tag field that this screen shows besides artist and album. */
    private final int tagLabel;
    private Downloader downloader;
    private String infoText = "";

    AudioplayerActivity(int tagLabel) {
        this.tagLabel = tagLabel;
    }

    abstract Downloader.DownloadListener newDownloadListener(AudioItem item);

    abstract TrackInfoCallback newTrackInfoCallback(AudioItem item);

    /** Shows the item's own info when the download failed. */
    abstract Runnable newItemInfoRunnable(AudioItem item);

    /** Reports that the track info can't be read. */
    abstract Runnable newTrackInfoFailedRunnable();

    abstract String getDownloadMessage();

    abstract boolean isTrackInfoShown();

    /** Title, artist, album, this screen's tag field, comment and description. */
    abstract String[] getInfoFields();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        AudioItem item = new AudioItem(intent.getDataString(), intent.getStringExtra(EXTRA_TITLE),
                intent.getStringExtra(EXTRA_DESCRIPTION), intent.getType());
        showDialog(3);
        downloader = new Downloader(this, newDownloadListener(item));
        downloader.download(item, new File(getCacheDir(), "audio-" + Integer.toHexString(item.url.hashCode())));
    }

    @Override
    protected void onDestroy() {
        if (downloader != null) {
            downloader.cancel();
        }
        super.onDestroy();
    }

    void onDownloadFinished(AudioItem item, DownloadResult result) {
        if (result.success) {
            TrackInfo.read(result.path, newTrackInfoCallback(item), newTrackInfoFailedRunnable());
        } else {
            Toast.makeText(this, getDownloadMessage(), Toast.LENGTH_LONG).show();
            newItemInfoRunnable(item).run();
        }
    }

    void composeInfoText() {
        int[] labels = {R.string.title, R.string.artist, R.string.album, tagLabel, R.string.comment, R.string.description};
        String[] fields = getInfoFields();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < labels.length; i++) {
            text.append(getString(labels[i])).append(": ").append(fields[i] != null ? fields[i] : "").append('\n');
        }
        infoText = text.toString().trim();
    }

    /** The old info dialog goes, so that showDialog(2) builds it anew with the new text. */
    void dropInfoDialog() {
        removeDialog(2);
    }

    /** The lookup is over: leaving the screen has no download left to cancel. */
    void endLookup() {
        downloader = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        // A restored screen has no track info until its lookup ends, so it shows no empty dialog.
        if (id == 2 && isTrackInfoShown()) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return null;
    }
}
