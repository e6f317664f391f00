/*
 * Sets up the harness the tests share: a PlaybackService built through Robolectric's
 * ServiceController and bound so a MediaController connects to its session, plus helpers that
 * launch MainActivity, write audio files and advance the paused main looper. startService runs
 * before each test and fills the fields in order, since the controller needs the registered binder
 * and the player comes from the session that connection reaches. stopService tears down unless a
 * test already did. Subclasses read the fields directly and do all waiting through waitFor or
 * idle.
 */
package com.minovik.jw3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionToken;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** PlaybackService created as Android does, with a MediaController connected through it. */
public abstract class PlayerFixture {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    Application app;
    ServiceController<PlaybackService> serviceController;
    PlaybackService service;
    MediaController controller;
    Player player;   // the session's own, read without the controller's lag
    PowerManager.WakeLock watchLock;   // PlaybackService's own, not ExoPlayer's
    long wallLimitMs = 120_000;   // audio plays in real time here
    private boolean destroyed;

    @Before public void startService() throws Exception {
        app = RuntimeEnvironment.getApplication();
        serviceController = Robolectric.buildService(PlaybackService.class).create();
        service = serviceController.get();
        // Read by reflection from the private field named watchLock, so renaming that field breaks
        // every test that checks the lock.
        watchLock = ReflectionHelpers.getField(service, "watchLock");
        ComponentName cn = new ComponentName(app, PlaybackService.class);
        // Registers the service's binder for the component, so the controller's bind reaches this
        // service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(cn,
                service.onBind(new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(cn)));
        ListenableFuture<MediaController> future =
                new MediaController.Builder(app, new SessionToken(app, cn)).buildAsync();
        // The connection completes on the main looper, which moves only while waitFor idles it.
        waitFor(future::isDone);
        controller = future.get();
        // Takes the player of the service's first session, the one the controller drives.
        player = service.getSessions().get(0).getPlayer();
    }

    @After public void stopService() {
        // The destroyed flag stops a second destroy after a test has called destroyService.
        if (!destroyed) destroyService();
    }

    void destroyService() {
        destroyed = true;
        controller.release();
        serviceController.destroy();
    }

    ActivityController<MainActivity> launch() {
        // setup() then runs the activity through create, start and resume.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    void play(String... uris) throws InterruptedException {
        controller.setMediaItems(Lists.transform(List.of(uris), MediaItem::fromUri));
        controller.prepare();
        controller.play();
        // Returns only once the controller reflects play-when-ready, so callers may read
        // controller state at once.
        waitFor(() -> controller.getPlayWhenReady());
    }

    /** A WAV file of silence. */
    String wav(int ms) throws IOException {
        // 8000 Hz mono 16-bit uses 2 bytes per sample, so wav(2000) holds 32,000 data bytes; 8000
        // * ms must fit an int.
        int rate = 8000, bytes = rate * ms / 1000 * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The 44-byte header: RIFF size 36 plus data, a 16-byte fmt chunk with PCM format 1, one
        // channel, the rate, byte rate rate * 2, block align 2 and 16 bits, then the data chunk's
        // length.
        b.put("RIFF".getBytes()).putInt(36 + bytes).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(bytes);
        return write(b.array());
    }

    String write(byte[] data) throws IOException {
        // Each call makes a new file in the rule's folder, which the rule deletes after the test,
        // and returns its path for MediaItem.fromUri.
        return Files.write(tmp.newFile().toPath(), data).toString();
    }

    void idle(long ms) {
        // Runs every task due within ms of fake time on the paused main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Steps fake time, and a little real time that parts of media3 read, until the condition holds. */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        long start = System.currentTimeMillis();
        // A condition already true returns without moving time.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() - start < wallLimitMs);
            // Each step moves fake time 10 ms and sleeps 1 ms of real time.
            idle(10);
            Thread.sleep(1);
        }
    }
}
