/*
 * Plays audio through an ExoPlayer inside a media session service, and wraps every item so that
 * three seconds of silence follow it. One player listener drives two side mechanisms, which share
 * the main-thread handler and one partial wake lock. After a pause caused by focus loss, a tick
 * that runs once per second watches the audio mode and resumes playback once a call ends. After a
 * playback error, delayed re-prepares are scheduled, and the player skips to the next item when
 * the retry count runs out. Task removal and destruction cancel pending work and release the lock
 * before the player and session are freed.
 */
package com.minovik.jw3;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.ConcatenatingMediaSource2;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.SilenceMediaSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

/**
 * 재생 전담 MediaSession 서비스.
 *
 * 핵심 장치:
 *  · ConcatenatingMediaSource2 로 매 곡 뒤에 3초 무음을 붙인다.
 *  · 오디오 포커스 손실로 일시정지되면 오디오 모드를 주기적으로 확인하고,
 *    통화 모드가 끝난 뒤 일반 모드가 이어지면 재생을 재개한다.
 *  · 재생 오류 시 최대 MAX_RETRIES 번 다시 준비하고, 그래도 실패하면 다음 곡으로 넘어간다.
 */
public class PlaybackService extends MediaSessionService {

    /**
     * The gap piece is built from a SilenceMediaSource of 3_000_000 microseconds, so the two
     * lengths agree only while this stays 3_000.
     */
    static final long GAP_MS = 3_000L;                       // 트랙 사이 무음 길이
    /**
     * Applies only while no call mode has been seen: with no call 90 s after the pause, the watch
     * gives up.
     */
    private static final long CALL_WAIT_MS = 90_000L;        // 포커스 손실 후 통화 모드를 기다리는 최대 시간
    /**
     * Hard cap of 5,400,000 ms on any watch; the lock is held one minute longer so that it
     * outlives the watch.
     */
    private static final long CALL_WATCH_MAX_MS = 90L * 60 * 1000;   // 통화 감시 최대 시간
    private static final int MAX_RETRIES = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ExoPlayer player;
    private MediaSession session;
    /**
     * Not reference-counted, so each hold() replaces the timeout and a single release() frees it.
     * It stays null without a PowerManager, which turns hold and release into no-ops.
     */
    private PowerManager.WakeLock watchLock;

    private boolean watchingCall = false;
    private boolean sawCall = false;
    /**
     * Zero in normalSince means no stretch of normal mode is being timed yet.
     */
    private long focusLostAt = 0;
    private long normalSince = 0;

    /**
     * Counts re-prepares for the current item; it resets on item transition and when the player
     * skips ahead.
     */
    private int retries = 0;

    @Override public void onCreate() {
        super.onCreate();

        DefaultMediaSourceFactory dfInner = new DefaultMediaSourceFactory(this);
        // Lets the loader retry a failing load up to six times before the error reaches
        // onPlayerError.
        dfInner.setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(6));

        // Passing true for focus handling makes a focus loss pause playback with the
        // AUDIO_FOCUS_LOSS reason, which starts the call watch.
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new GapMediaSourceFactory(dfInner))
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true)
                .setHandleAudioBecomingNoisy(true)
                .setWakeMode(C.WAKE_MODE_NETWORK)
                .build();

        player.setRepeatMode(Player.REPEAT_MODE_OFF);
        player.setShuffleModeEnabled(false);
        player.addListener(listener);

        Intent open = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        session = new MediaSession.Builder(this, player).setId("jw3").setSessionActivity(pi).build();
        DefaultMediaNotificationProvider np = new DefaultMediaNotificationProvider.Builder(this)
                .setChannelName(R.string.playback_channel).build();
        np.setSmallIcon(R.drawable.ic_notif);
        setMediaNotificationProvider(np);
        setForegroundServiceTimeoutMs(30L * 60 * 1000);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            watchLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "jw3:playback-watch");
            watchLock.setReferenceCounted(false);
        }
    }

    private final Player.Listener listener = new Player.Listener() {
        @Override public void onPlayWhenReadyChanged(boolean ready, int reason) {
            // Only a pause caused by focus loss starts a watch; any resume or other pause ends it.
            if (ready) stopCallWatch();
            else if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS) startCallWatch();
            else stopCallWatch();
        }
        @Override public void onMediaItemTransition(MediaItem mi, int r) { retries = 0; }
        @Override public void onPlayerError(PlaybackException e) {
            ExoPlayer p = player;
            if (p == null || p.getMediaItemCount() == 0) return;   // 재생목록이 없으면 무시
            // Covers the longest retry delay of 6 s with room to spare; a call watch already holds
            // the lock for longer.
            if (!watchingCall) hold(20_000);   // 재시도 동안 CPU 유지
            if (retries < MAX_RETRIES) {
                retries++;
                // Delays grow with the attempt number: 2 s, 4 s, 6 s. The fourth consecutive error
                // skips the item.
                handler.postDelayed(() -> {
                    // During a call watch the resume re-prepares instead, since a prepare would
                    // end the watch.
                    ExoPlayer pp = player;   // 지연 중 정지/해제된 경우 건너뜀
                    if (pp != null && !watchingCall && pp.getPlaybackState() == Player.STATE_IDLE
                            && pp.getMediaItemCount() != 0) pp.prepare();   // playWhenReady survives the error
                }, 2_000L * retries);
            } else {
                // 재시도 한도 초과: 다음 곡으로 넘어간다.
                retries = 0;
                // On the last item nothing is skipped, and the player stays idle with retries back
                // at 0.
                if (p.hasNextMediaItem()) { p.seekToNextMediaItem(); p.prepare(); }
            }
        }
    };

    // ---- 포커스 손실 후 통화 모드 감시 ----
    private static boolean inCallMode(int m) {
        // Any mode above normal, such as ringtone or in-call, counts as a call.
        return m > AudioManager.MODE_NORMAL;
    }
    private int audioMode() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Without an AudioManager the mode always reads normal, so the watch never sees a call and
        // ends after CALL_WAIT_MS.
        return am == null ? AudioManager.MODE_NORMAL : am.getMode();
    }
    private void startCallWatch() {
        focusLostAt = SystemClock.elapsedRealtime();
        // When a call is already active at pause time, sawCall starts true and the 90 s cutoff
        // never applies.
        sawCall = inCallMode(audioMode());
        normalSince = 0;
        watchingCall = true;
        hold(CALL_WATCH_MAX_MS + 60_000);   // 감시 최대 시간 + 여유분 동안 wake lock 유지
        // Removing before posting keeps repeated focus losses from stacking parallel ticks.
        handler.removeCallbacks(callTick);
        handler.postDelayed(callTick, 1000);
    }
    private void stopCallWatch() {
        // The early return leaves a lock taken by the error path alone during ordinary play and
        // pause changes.
        if (!watchingCall) return;
        watchingCall = false;
        handler.removeCallbacks(callTick);
        release();
    }
    private final Runnable callTick = new Runnable() {
        @Override public void run() {
            if (!watchingCall) return;
            ExoPlayer p = player;
            long now = SystemClock.elapsedRealtime();
            // Example: a pause at t=0 with no call seen ends at the first tick past t=90 s.
            if (p == null || p.getMediaItemCount() == 0 || p.getPlayWhenReady() || now - focusLostAt > CALL_WATCH_MAX_MS
                    || (!sawCall && now - focusLostAt > CALL_WAIT_MS)) {
                stopCallWatch();   // 감시 종료, wake lock 해제
                return;
            }
            if (inCallMode(audioMode())) {
                sawCall = true; normalSince = 0;
            } else if (sawCall) {   // 통화 모드를 본 뒤 1.5초 이상 일반 모드가 이어지면 재생 재개
                if (normalSince == 0) normalSince = now;
                if (now - normalSince >= 1500) {
                    // The watch is cleared before play(), so the resulting play-when-ready change
                    // finds nothing left to stop.
                    stopCallWatch();   // wake lock 해제
                    if (p.getPlaybackState() == Player.STATE_IDLE) p.prepare();   // 정지 상태면 다시 준비
                    if (p.getPlaybackState() == Player.STATE_ENDED) return;       // 재생이 끝났으면 재개하지 않음
                    p.play(); return;
                }
            }
            handler.postDelayed(this, 1000);
        }
    };
    /**
     * Exceptions from acquire and release are swallowed, so lock trouble never interrupts playback
     * handling.
     */
    private void hold(long ms) { if (watchLock != null) { try { watchLock.acquire(ms); } catch (Exception ignored) {} } }
    private void release() { if (watchLock != null && watchLock.isHeld()) { try { watchLock.release(); } catch (Exception ignored) {} } }

    @Override public MediaSession onGetSession(MediaSession.ControllerInfo ci) { return session; }

    /**
     * Swiping the task away stops playback, clears the playlist, closes the activity and stops the
     * service.
     */
    @Override public void onTaskRemoved(Intent rootIntent) {
        stopCallWatch();
        MediaSession s = session;
        if (s != null) { Player pl = s.getPlayer(); pl.pause(); pl.stop(); pl.clearMediaItems(); }
        MainActivity a = MainActivity.getInstance();
        if (a != null) a.finish();
        stopSelf();
    }

    @Override public void onDestroy() {
        // Drops pending ticks and retry lambdas before the player is released, so none of them
        // runs afterward.
        handler.removeCallbacksAndMessages(null);
        watchingCall = false;
        release();
        MediaSession s = session;
        if (s != null) { s.getPlayer().removeListener(listener); s.getPlayer().release(); s.release(); session = null; }
        player = null;   // 콜백 NPE 방지.
        super.onDestroy();
    }

    // ==================== 곡 뒤에 3초 무음 삽입 ====================
    private static final class GapMediaSourceFactory implements MediaSource.Factory {
        private final DefaultMediaSourceFactory inner;
        GapMediaSourceFactory(DefaultMediaSourceFactory inner) { this.inner = inner; }
        @Override public MediaSource.Factory setDrmSessionManagerProvider(DrmSessionManagerProvider p) {
            inner.setDrmSessionManagerProvider(p); return this; }
        @Override public MediaSource.Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy lp) {
            inner.setLoadErrorHandlingPolicy(lp); return this; }
        @Override public int[] getSupportedTypes() { return inner.getSupportedTypes(); }
        /**
         * Each item becomes content followed by silence under one MediaItem, so the silence counts
         * as part of the song. Item transitions and seekToNextMediaItem therefore step over the
         * gap along with the song. The 180_000 ms length only stands in until the content is
         * prepared.
         */
        @Override public MediaSource createMediaSource(MediaItem mi) {
            MediaSource content = inner.createMediaSource(mi);
            return new ConcatenatingMediaSource2.Builder()
                    .setMediaItem(mi)
                    .add(content, 180_000L)             // 준비 전 자리표시 길이
                    .add(new SilenceMediaSource(3_000_000L), GAP_MS)
                    .build();
        }
    }
}
