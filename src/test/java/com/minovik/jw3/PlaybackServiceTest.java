/*
 * Drives PlaybackService through its MediaController under Robolectric and checks what it does:
 * launcher and notification wiring, playlist playback with time added after each item, retrying
 * and skipping after errors, the pause on focus loss and the call watch that later resumes it, and
 * teardown on task removal or destroy. Each test works on the fixture's service, controller and
 * session player. listen() records errors and pauses into fields that the call-watch tests time
 * against, so it must run before the events it should see. Time moves only while idle() or
 * waitFor() runs the main looper.
 */
package com.minovik.jw3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.ExoPlayer;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest extends PlayerFixture {
    /**
     * Fake-clock time of each error in order; entry i pairs with errorItems at i.
     */
    private final List<Long> errorTimes = new ArrayList<>();
    private final List<Integer> errorItems = new ArrayList<>();
    /**
     * Fake-clock time of the latest change to play-when-ready false; idleUntil measures from it.
     */
    private long pausedAt;

    /**
     * Records each error, with the item current once PlaybackService has handled it (so a skip
     * shows on the error that caused it), and the time of the last pause.
     */
    private void listen() {
        // Added to the session player, not the controller, so callbacks arrive without the
        // controller's lag.
        player.addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException e) {
                errorTimes.add(SystemClock.elapsedRealtime());
                errorItems.add(player.getCurrentMediaItemIndex());
            }
            @Override public void onPlayWhenReadyChanged(boolean ready, int reason) {
                if (!ready) pausedAt = SystemClock.elapsedRealtime();
            }
        });
    }

    /** Replaces the playlist with an item that fails at once and one that plays. */
    private void failThenPlay() throws Exception {
        // 4096 zero bytes hold no audio format, so item 0 errors as soon as it is prepared, while
        // item 1 is 600 ms of silence.
        controller.setMediaItems(List.of(MediaItem.fromUri(write(new byte[4096])), MediaItem.fromUri(wav(600))));
    }

    private AudioManager audio() {
        return app.getSystemService(AudioManager.class);
    }

    /** Plays an item and takes audio focus away, as an incoming call does. */
    private void loseFocusWhilePlaying(int audioMode) throws Exception {
        listen();
        // The mode is set before playing, so it is already in place when focus is lost; the two
        // call-watch tests show the mode at the pause decides the watch's limit.
        audio().setMode(audioMode);
        play(wav(2000));
        waitFor(() -> player.isPlaying());
        // Invokes the focus listener from the service's last focus request, so the loss reaches
        // the service's own handler.
        shadowOf(audio()).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        waitFor(() -> !player.getPlayWhenReady());
        assertTrue("the watch holds the lock", watchLock.isHeld());
    }

    /** Runs the main looper until ms after the focus-loss pause, whose ticks fall on whole seconds. */
    private void idleUntil(long ms) {
        // Example: with pausedAt 1,234 and the clock at 3,000, idleUntil(5_100) idles 3,334 ms,
        // ending 5,100 ms after the pause.
        idle(pausedAt + ms - SystemClock.elapsedRealtime());
    }

    // ---- the jobs ----

    @Test public void launcherOpensMainActivityAndItIsTheLiveInstance() {
        // launch() goes through the manifest's launcher intent, so this also checks that
        // MainActivity is the launcher entry.
        ActivityController<MainActivity> launched = launch();
        MainActivity activity = launched.get();
        assertSame(activity, MainActivity.getInstance());
        assertEquals(R.style.AppTheme, (int) shadowOf(activity).callGetThemeResId());
        assertEquals(R.mipmap.ic_launcher, app.getApplicationInfo().icon);
        launched.destroy();
        // MainActivity.onDestroy clears the static only while it still points at that activity.
        assertNull(MainActivity.getInstance());
    }

    @Test public void playsThePlaylistAndTheNextItemStepsOverTheGap() throws Exception {
        play(wav(2000), wav(600));
        waitFor(() -> player.isPlaying());
        controller.seekToNextMediaItem();
        waitFor(() -> player.getCurrentMediaItemIndex() == 1 && player.isPlaying());
        // A position under 600 ms shows item 1 starts from its beginning rather than carrying over
        // item 0's position.
        assertTrue("at the start of the song", player.getCurrentPosition() < 600);
        waitFor(() -> controller.getPlaybackState() == Player.STATE_ENDED);
        Timeline.Window w = new Timeline.Window();
        // The windows are 5000 ms for the 2000 ms file and 3600 ms for the 600 ms one: each runs
        // 3000 ms past its audio.
        assertEquals(5000, controller.getCurrentTimeline().getWindow(0, w).getDurationMs());
        assertEquals(3600, controller.getCurrentTimeline().getWindow(1, w).getDurationMs());
    }

    @Test public void playingShowsTheMediaNotificationThatOpensMainActivity() throws Exception {
        play(wav(2000));
        waitFor(() -> shadowOf(service).getLastForegroundNotification() != null);
        Notification n = shadowOf(service).getLastForegroundNotification();
        // The channel is found through the notification's channel id, and its name compared with
        // the app's string.
        assertEquals(app.getString(R.string.playback_channel), app.getSystemService(NotificationManager.class)
                .getNotificationChannel(n.getChannelId()).getName().toString());
        assertEquals(R.drawable.ic_notif, n.getSmallIcon().getResId());
        // The content intent's saved Intent comes from its shadow, giving the activity the
        // notification opens.
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test public void resumesWhenTheCallEndsAndReleasesTheLock() throws Exception {
        loseFocusWhilePlaying(AudioManager.MODE_NORMAL);
        idleUntil(5_100);
        // At 5.1 s with no call seen yet, the watch keeps the pause.
        assertFalse("no call seen yet", player.getPlayWhenReady());
        audio().setMode(AudioManager.MODE_IN_CALL);
        idleUntil(10_100);
        assertFalse("in a call", player.getPlayWhenReady());
        audio().setMode(AudioManager.MODE_NORMAL);   // next tick at 11 s starts the normal stretch
        idleUntil(12_900);
        // With ticks on whole seconds, normal mode is first seen at 11 s; the 12 s tick finds it 1
        // s old, short of 1.5 s, and the 13 s tick finds 2 s, so play resumes between 12.9 and
        // 13.1 s.
        assertFalse("normal for less than 1.5 s", player.getPlayWhenReady());
        assertTrue(watchLock.isHeld());
        idleUntil(13_100);
        assertTrue(player.getPlayWhenReady());
        assertFalse(watchLock.isHeld());
    }

    /** Two items that fail at once: 2, 4, 6 s between retries, a skip, and the count anew. */
    @Test public void retriesThenSkipsAndStaysIdleOnTheLastItem() throws Exception {
        listen();
        play(write(new byte[4096]), write(new byte[4096]));
        waitFor(() -> errorTimes.size() == 8);
        for (int i = 1; i < 8; i++) {
            // expected is 2000 * (i % 4): gaps 1 to 3 are 2, 4 and 6 s, gap 4 is 0 because the
            // skip prepares item 1 at once, and gaps 5 to 7 are 2, 4 and 6 s again.
            long gap = errorTimes.get(i) - errorTimes.get(i - 1), expected = 2_000L * (i % 4);
            assertTrue("gap " + i + ": " + gap, gap >= expected && gap < expected + 1_000);
        }
        // The fourth error reads 1 because the skip has already happened when the listener sees
        // it; item 1 then fails four times itself.
        assertEquals(List.of(0, 0, 0, 1, 1, 1, 1, 1), errorItems);
        // Ten more seconds exceed the 6 s longest delay, so no ninth error shows the retries
        // stopped on the last item.
        idle(10_000);
        assertEquals(8, errorTimes.size());
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
    }

    @Test public void errorsWhilePausedByTheUserKeepThePause() throws Exception {
        listen();
        play(wav(2000));
        controller.pause();
        failThenPlay();
        // Four errors are item 0's first failure and three retries; the skip then prepares item 1
        // up to READY.
        waitFor(() -> errorTimes.size() == 4 && player.getPlaybackState() == Player.STATE_READY);
        assertEquals(1, player.getCurrentMediaItemIndex());
        // The user's pause survives both the retries and the skip.
        assertFalse(player.getPlayWhenReady());
    }

    /** No retry while a call keeps the pause: the watch goes on, and its resume re-prepares. */
    @Test public void anErrorDuringACallKeepsTheWatch() throws Exception {
        loseFocusWhilePlaying(AudioManager.MODE_IN_CALL);
        failThenPlay();
        waitFor(() -> errorTimes.size() == 1);
        idle(10_000);
        // The single error shows no retry ran during the call.
        assertEquals(1, errorTimes.size());
        assertFalse(player.getPlayWhenReady());
        assertTrue(watchLock.isHeld());
        audio().setMode(AudioManager.MODE_NORMAL);
        // Ending the call lets the watch resume, which reaches the playable item 1.
        waitFor(() -> player.getCurrentMediaItemIndex() == 1 && player.isPlaying());
    }

    @Test public void swipingTheTaskAwayStopsEverything() throws Exception {
        MainActivity activity = launch().get();
        play(wav(2000));
        waitFor(() -> player.isPlaying());
        // Called directly, as the system does when the task is swiped from recents.
        service.onTaskRemoved(new Intent(app, MainActivity.class));
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertEquals(0, player.getMediaItemCount());
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test public void destroyingTheServiceDropsWorkAndReleasesAll() throws Exception {
        loseFocusWhilePlaying(AudioManager.MODE_NORMAL);
        destroyService();
        // Destroying mid-watch must free the watch lock as well as the player and session.
        assertFalse(watchLock.isHeld());
        assertTrue(((ExoPlayer) player).isReleased());
        waitFor(() -> !controller.isConnected());
        assertTrue(service.getSessions().isEmpty());
    }

    // ---- the call watch ----

    @Test public void withNoCallTheWatchGivesUpAfter90sAndNeverResumes() throws Exception {
        loseFocusWhilePlaying(AudioManager.MODE_NORMAL);
        // The watch still holds at 90.5 s and has let go by 91.5 s.
        idleUntil(90_500);
        assertTrue(watchLock.isHeld());
        idleUntil(91_500);
        assertFalse(watchLock.isHeld());
        audio().setMode(AudioManager.MODE_IN_CALL);
        idle(3_000);
        audio().setMode(AudioManager.MODE_NORMAL);
        idle(5_000);
        // With the watch over, a later call and its end resume nothing.
        assertFalse(player.getPlayWhenReady());
    }

    @Test public void aCallUnderWayAtThePauseKeepsTheWatchUntil90Min() throws Exception {
        loseFocusWhilePlaying(AudioManager.MODE_IN_CALL);
        // A call already under way at the pause extends the limit from 90 s to 90 minutes.
        idleUntil(100_000);
        assertTrue(watchLock.isHeld());
        idleUntil(90 * 60_000 + 500);
        assertTrue(watchLock.isHeld());
        idleUntil(90 * 60_000 + 1_500);
        assertFalse(watchLock.isHeld());
        audio().setMode(AudioManager.MODE_NORMAL);
        idle(5_000);
        assertFalse(player.getPlayWhenReady());
    }

    @Test public void aResumeByTheUserEndsTheWatch() throws Exception {
        loseFocusWhilePlaying(AudioManager.MODE_NORMAL);
        controller.play();
        waitFor(() -> player.getPlayWhenReady());
        // Play came within a second of the pause, before any later watch tick, so the user's
        // resume is what ended the watch.
        assertTrue(SystemClock.elapsedRealtime() - pausedAt < 1_000);
        assertFalse(watchLock.isHeld());
    }
}
