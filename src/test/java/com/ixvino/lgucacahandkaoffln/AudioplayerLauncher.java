package com.ixvino.lgucacahandkaoffln;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * Starts an audio player screen in its host, Robolectric: serves the audio file given as -Daudio
 * from 127.0.0.1, opens the screen Audioplayer_<-Dscreen> on its URL, runs the services that the
 * screen starts, and prints what the screen then shows (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerLauncher {

    @Test
    public void launch() throws Exception {
        File audio = new File(System.getProperty("audio"));
        ServiceHost host = new ServiceHost();
        String url = host.serve(Files.readAllBytes(audio.toPath())) + "/audio/" + Uri.encode(audio.getName());
        Class<? extends AudioplayerActivity> screen = Class.forName(
                "com.ixvino.lgucacahandkaoffln.Audioplayer_" + System.getProperty("screen"))
                .asSubclass(AudioplayerActivity.class);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), host.app, screen)
                .putExtra(AudioplayerActivity.EXTRA_TITLE, System.getProperty("title", audio.getName()))
                .putExtra(AudioplayerActivity.EXTRA_DESCRIPTION, System.getProperty("description", ""));
        AudioplayerActivity activity = Robolectric.buildActivity(screen, intent).setup().get();
        host.runUntil(() -> shadowOf(activity).getDialogById(3) == null);
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog info = shadowOf(activity).getDialogById(2);
        if (info != null) {
            System.out.println(activity.getString(R.string.track_info) + "\n" + shadowOf((AlertDialog) info).getMessage());
        }
        host.stop();
    }
}
