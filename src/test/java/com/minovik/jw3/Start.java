/*
 * Plays user-given audio through the same service, controller and session as the tests, printing
 * what happens instead of asserting. run() reads the comma-separated list from the play property,
 * launches MainActivity and logs each player error. It then polls showProgress inside waitFor
 * until the playlist ends or the player sits idle too long. Last it removes the task, destroys the
 * service and reports whether the activity finished.
 */
package com.minovik.jw3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.SystemClock;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs jw3 under Robolectric as Android and a media controller do. It is no test and
 * runs only as: mvn test -Dtest=Start -Dplay=a.wav,b.wav
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends PlayerFixture {
    /**
     * Index of the last item printed; -1 so that item 0 prints too.
     */
    private int shown = -1;
    /**
     * Fake-clock time the current idle spell began, or -1 while the player is not idle.
     */
    private long idleSince = -1;
    private boolean notified;

    @Test public void run() throws InterruptedException {
        String play = System.getProperty("play", "");
        if (play.isEmpty()) {
            System.out.println("Give the audio files (paths or URIs): mvn test -Dtest=Start -Dplay=a.wav,b.wav");
            return;
        }
        // No wall-clock limit, since audio of any length plays in real time.
        wallLimitMs = Long.MAX_VALUE;
        MainActivity activity = launch().get();
        player.addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException e) {
                System.out.println("error: " + e.getErrorCodeName() + ": " + e.getMessage());
            }
        });
        play(play.split(","));
        // Ends with the playlist, or when the player stays idle past the longest retry delay.
        waitFor(() -> {
            showProgress();
            // Any non-idle state restarts the count, so only an unbroken idle spell of over 7 s
            // ends the run, longer than the 6 s third retry delay.
            if (player.getPlaybackState() != Player.STATE_IDLE) idleSince = -1;
            else if (idleSince < 0) idleSince = SystemClock.elapsedRealtime();
            return player.getPlaybackState() == Player.STATE_ENDED
                    || idleSince >= 0 && SystemClock.elapsedRealtime() - idleSince > 7_000;
        });
        System.out.println("end: " + (player.getPlaybackState() == Player.STATE_ENDED ? "played to the end" : "idle"));
        // Passes the activity's launch intent as the removed task's intent, as a swipe from
        // recents would.
        service.onTaskRemoved(activity.getIntent());
        destroyService();
        System.out.println("task swiped away; MainActivity finished: " + activity.isFinishing());
    }

    private void showProgress() {
        int index = player.getCurrentMediaItemIndex();
        // Printing waits for READY so getDuration gives the item's full length, gap included.
        if (index != shown && player.getPlaybackState() == Player.STATE_READY) {
            shown = index;
            System.out.println("item " + index + " (" + player.getCurrentMediaItem().localConfiguration.uri
                    + "): " + player.getDuration() + " ms, with the " + PlaybackService.GAP_MS + " ms gap");
        }
        Notification n = shadowOf(service).getLastForegroundNotification();
        // The notification is printed once, the first time one is shown.
        if (!notified && n != null) {
            notified = true;
            System.out.println("notification: channel '" + app.getSystemService(NotificationManager.class)
                    .getNotificationChannel(n.getChannelId()).getName() + "', small icon 0x"
                    + Integer.toHexString(n.getSmallIcon().getResId()));
        }
    }
}
