/*
 * Mirrors web-side playback state into a MediaSession and a media-style notification, and routes
 * user controls back to the web layer. State arrives as ACTION_UPDATE intents, or as direct
 * updateSession calls through the local binder. It is cached in the last* fields, pushed into the
 * session's playback state and metadata, and then rendered by buildNotification. Notification
 * buttons send PendingIntents back into onStartCommand, and session callbacks fire directly; both
 * forward a short action name to NativeMediaSessionPlugin.dispatchMediaAction. The service is
 * foreground only while playing, and stop, clear or destroy all end in clearSession, which
 * releases the session, removes the notification and stops the service.
 */
package com.oblario.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * OblaRio Native Media Playback Service
 *
 * Sistem bildiriminde medya kontrollerini gosteren foreground servis.
 *
 * 1) foreground servis olarak calisir.
 * 2) MediaStyle bildirimi gonderir (play/pause/next/prev/kapat).
 * 3) MediaSession olaylarini alir ve NativeMediaSessionPlugin uzerinden
 *    web tarafina iletir.
 */
public class NativeMediaPlaybackService extends Service {

    private static final String TAG = "MediaPlaybackService";

    public static final String CHANNEL_ID = "oblario-media-playback";
    /**
     * startForeground, notify and cancel all use this one ID, so each update replaces the same
     * notification instead of adding another.
     */
    public static final int NOTIFICATION_ID = 9983;

    /**
     * Handled in onStartCommand. The notification attaches PREV, PLAY_PAUSE, NEXT and STOP to its
     * buttons and its delete intent.
     */
    public static final String ACTION_UPDATE = "com.oblario.app.ACTION_MEDIA_UPDATE";
    public static final String ACTION_CLEAR  = "com.oblario.app.ACTION_MEDIA_CLEAR";
    public static final String ACTION_RELOAD = "com.oblario.app.ACTION_MEDIA_RELOAD";

    // Medya kontrol aksiyonlari
    public static final String ACTION_PLAY       = "com.oblario.app.ACTION_MEDIA_PLAY";
    public static final String ACTION_PAUSE      = "com.oblario.app.ACTION_MEDIA_PAUSE";
    public static final String ACTION_PLAY_PAUSE = "com.oblario.app.ACTION_MEDIA_PLAY_PAUSE";
    public static final String ACTION_NEXT       = "com.oblario.app.ACTION_MEDIA_NEXT";
    public static final String ACTION_PREV       = "com.oblario.app.ACTION_MEDIA_PREV";
    public static final String ACTION_STOP       = "com.oblario.app.ACTION_MEDIA_STOP";

    private NotificationManager notificationManager;
    private MediaSession mediaSession;
    /**
     * Set only after startForeground succeeds. It lets a pause call stopForeground only when the
     * service was actually promoted.
     */
    private boolean isForeground = false;

    /**
     * Last known playback state. buildNotification reads only these fields, which lets
     * reloadNotification redraw without new input. Before any update they render a paused
     * notification with the default title and no artist or album.
     */
    private boolean lastIsPlaying = false;
    private String lastTitle = "OblaRio";
    private String lastArtist = "";
    private String lastAlbum = "";
    private double lastDuration = 0;
    private double lastPosition = 0;

    /**
     * Returned by onBind. An in-process client gets the service instance itself and can call
     * updateSession, reloadNotification or clearSession directly.
     */
    public class LocalBinder extends Binder {
        public NativeMediaPlaybackService getService() {
            return NativeMediaPlaybackService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        // The manager must be fetched before the channel is created, because
        // createNotificationChannel skips registration when it is null. The session is created
        // last, ready for the first update.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        createNotificationChannel();
        initMediaSession();
    }

    private void createNotificationChannel() {
        // Notification channels exist only on API 26+. Low importance keeps the media notification
        // silent, and the badge is turned off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "OblaRio Medya Oynatıcı",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Müzik ve medya oynatıcı kontrolleri");
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private synchronized void initMediaSession() {
        // Guards against a second session when updateSession calls this after clearSession has
        // released and cleared the previous one.
        if (mediaSession != null) return;
        mediaSession = new MediaSession(this, "OblaRioMediaSession");
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                NativeMediaSessionPlugin.dispatchMediaAction("play", null);
            }
            @Override
            public void onPause() {
                NativeMediaSessionPlugin.dispatchMediaAction("pause", null);
            }
            @Override
            public void onSkipToNext() {
                NativeMediaSessionPlugin.dispatchMediaAction("next", null);
            }
            @Override
            public void onSkipToPrevious() {
                NativeMediaSessionPlugin.dispatchMediaAction("prev", null);
            }
            @Override
            public void onSeekTo(long pos) {
                // The session reports seek targets in milliseconds, and they are forwarded in
                // seconds. For example, 90500 ms becomes 90.5.
                NativeMediaSessionPlugin.dispatchMediaAction("seek", pos / 1000.0);
            }
            @Override
            public void onStop() {
                NativeMediaSessionPlugin.dispatchMediaAction("stop", null);
                // A stop from the session (for example, from a system media controller) tears down
                // the session, notification and service just like the Close button.
                clearSession();
            }
        });
        mediaSession.setActive(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action is ignored, and unknown actions match no case. Either way the
        // method only returns the restart mode.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            switch (action) {
                case ACTION_UPDATE: {
                    String title = intent.getStringExtra("title");
                    String artist = intent.getStringExtra("artist");
                    String album = intent.getStringExtra("album");
                    boolean playing = intent.getBooleanExtra("isPlaying", false);
                    // Duration and position are taken as seconds. They are multiplied by 1000
                    // later for the session's millisecond fields.
                    double dur = intent.getDoubleExtra("duration", 0);
                    double pos = intent.getDoubleExtra("position", 0);
                    // Missing extras give the title OblaRio, empty text and zero for the
                    // numbers. updateSession also maps an empty title to OblaRio.
                    updateSession(title != null ? title : "OblaRio",
                            artist != null ? artist : "",
                            album != null ? album : "",
                            playing, dur, pos);
                    break;
                }
                case ACTION_RELOAD:
                    reloadNotification();
                    break;
                case ACTION_PLAY:
                    NativeMediaSessionPlugin.dispatchMediaAction("play", null);
                    break;
                case ACTION_PAUSE:
                    NativeMediaSessionPlugin.dispatchMediaAction("pause", null);
                    break;
                case ACTION_PLAY_PAUSE:
                    NativeMediaSessionPlugin.dispatchMediaAction("play_pause", null);
                    break;
                case ACTION_NEXT:
                    NativeMediaSessionPlugin.dispatchMediaAction("next", null);
                    break;
                case ACTION_PREV:
                    NativeMediaSessionPlugin.dispatchMediaAction("prev", null);
                    break;
                case ACTION_STOP:
                    NativeMediaSessionPlugin.dispatchMediaAction("stop", null);
                    clearSession();
                    break;
                case ACTION_CLEAR:
                    clearSession();
                    break;
            }
        }
        // The system does not recreate the service after killing it. Playback state must be sent
        // again by a new start.
        return START_NOT_STICKY;
    }

    /**
     * Foreground notification'i oynatma durumu ile senkronize eder.
     * Aktif calma esnasinda bildirim silinemez (ongoing).
     */
    public synchronized void updateSession(String title, String artist, String album,
                                            boolean isPlaying, double duration, double position) {
        // Recreates the session when clearSession has released it, so an update arriving after a
        // stop still has a session to write to.
        if (mediaSession == null) initMediaSession();
        // An empty or null title becomes the default. Null artist and album become empty strings,
        // so buildNotification can call isEmpty on them without a null check.
        lastTitle = title == null || title.isEmpty() ? "OblaRio" : title;
        lastArtist = artist == null ? "" : artist;
        lastAlbum = album == null ? "" : album;
        lastIsPlaying = isPlaying;
        lastDuration = duration;
        lastPosition = position;

        // All seven transport actions are advertised whether playing or paused. The position goes
        // in as milliseconds, so 12.345 s becomes 12345.
        PlaybackState.Builder stateBuilder = new PlaybackState.Builder()
                .setActions(
                        PlaybackState.ACTION_PLAY |
                        PlaybackState.ACTION_PAUSE |
                        PlaybackState.ACTION_PLAY_PAUSE |
                        PlaybackState.ACTION_STOP |
                        PlaybackState.ACTION_SKIP_TO_NEXT |
                        PlaybackState.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackState.ACTION_SEEK_TO
                )
                .setState(isPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        (long) (position * 1000), 1.0f);

        if (mediaSession != null) {
            mediaSession.setPlaybackState(stateBuilder.build());
            MediaMetadata.Builder meta = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, lastTitle)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, lastArtist)
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, lastAlbum)
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, (long) (duration * 1000));
            mediaSession.setMetadata(meta.build());
        }

        // Bildirim
        Notification notification = buildNotification();
        // While playing, the service is promoted to foreground, with the media-playback type on
        // API 29+. If startForeground throws, the notification is still posted with notify, and
        // isForeground stays false.
        if (isPlaying) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(NOTIFICATION_ID, notification);
                }
                isForeground = true;
            } catch (Exception e) {
                Log.e(TAG, "startForeground error", e);
                if (notificationManager != null) {
                    notificationManager.notify(NOTIFICATION_ID, notification);
                }
            }
        } else {
            if (isForeground) {
                // On pause, DETACH leaves the notification visible but no longer tied to the
                // service. notify then redraws it as non-ongoing, so the user can swipe it away,
                // which fires the STOP delete intent.
                stopForeground(STOP_FOREGROUND_DETACH);
                isForeground = false;
            }
            if (notificationManager != null) {
                notificationManager.notify(NOTIFICATION_ID, notification);
            }
        }
    }

    public synchronized void reloadNotification() {
        // Does nothing after clearSession has released the session, so a late reload cannot bring
        // back a notification that was removed.
        if (mediaSession == null || notificationManager == null) return;
        notificationManager.notify(NOTIFICATION_ID, buildNotification());
    }

    private Notification buildNotification() {
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front instead of
        // stacking a new copy when the notification is tapped.
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is set on every PendingIntent, which Android 12+ requires to declare.
        // FLAG_UPDATE_CURRENT refreshes an existing intent with the same request code.
        PendingIntent openPending = PendingIntent.getActivity(this, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        // The same stop intent serves as the swipe-away delete intent and as the Close button.
        // Dismissing the notification therefore ends playback like pressing Close.
        PendingIntent stopPending = PendingIntent.getService(this, 4,
                new Intent(this, NativeMediaPlaybackService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder
                .setContentTitle(lastTitle)
                .setContentText(lastArtist.isEmpty() ? "OblaRio Medya" : lastArtist)
                .setSmallIcon(NotificationIconHelper.getMusicIcon(this))
                .setOngoing(lastIsPlaying)
                .setShowWhen(false)
                .setContentIntent(openPending)
                .setDeleteIntent(stopPending)
                .setVisibility(Notification.VISIBILITY_PUBLIC);

        if (!lastAlbum.isEmpty()) {
            builder.setSubText(lastAlbum);
        }

        // PREV
        PendingIntent prevPending = PendingIntent.getService(this, 1,
                new Intent(this, NativeMediaPlaybackService.class).setAction(ACTION_PREV),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Action indices are 0 prev, 1 play/pause, 2 next and 3 close. The compact-view indices
        // below depend on this order.
        builder.addAction(new Notification.Action.Builder(
                Icon.createWithResource(this, android.R.drawable.ic_media_previous),
                "Önceki", prevPending).build());

        // PLAY/PAUSE
        PendingIntent playPausePending = PendingIntent.getService(this, 2,
                new Intent(this, NativeMediaPlaybackService.class).setAction(ACTION_PLAY_PAUSE),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Icon and label follow lastIsPlaying. The button always sends PLAY_PAUSE, and the web
        // side decides which way to toggle.
        builder.addAction(new Notification.Action.Builder(
                Icon.createWithResource(this, lastIsPlaying
                        ? android.R.drawable.ic_media_pause
                        : android.R.drawable.ic_media_play),
                lastIsPlaying ? "Duraklat" : "Oynat", playPausePending).build());

        // NEXT
        PendingIntent nextPending = PendingIntent.getService(this, 3,
                new Intent(this, NativeMediaPlaybackService.class).setAction(ACTION_NEXT),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(new Notification.Action.Builder(
                Icon.createWithResource(this, android.R.drawable.ic_media_next),
                "Sonraki", nextPending).build());

        // STOP / CLOSE (kapatma)
        builder.addAction(new Notification.Action.Builder(
                Icon.createWithResource(this, android.R.drawable.ic_menu_close_clear_cancel),
                "Kapat", stopPending).build());

        // MediaStyle bildirimi
        Notification.MediaStyle style = new Notification.MediaStyle();
        if (mediaSession != null) {
            // Linking the session token lets the system treat this notification as the control
            // surface for this session.
            style.setMediaSession(mediaSession.getSessionToken());
        }
        // The compact view shows indices 0, 1 and 2 (prev, play/pause, next). Close appears only
        // in the expanded view.
        style.setShowActionsInCompactView(0, 1, 2);
        builder.setStyle(style);

        return builder.build();
    }

    public synchronized void clearSession() {
        if (mediaSession != null) {
            try {
                // Publishes a stopped state with no actions before release, so system media
                // controllers drop this session's controls.
                PlaybackState idleState = new PlaybackState.Builder()
                        .setState(PlaybackState.STATE_STOPPED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0.0f)
                        .setActions(0)
                        .build();
                mediaSession.setPlaybackState(idleState);
                mediaSession.setActive(false);
                mediaSession.release();
            } catch (Exception ignored) {}
            // Set to null even if release threw. initMediaSession then builds a fresh session on
            // the next update.
            mediaSession = null;
        }
        // stopForeground runs in both branches. A notification detached by an earlier pause is no
        // longer tied to the service, so the cancel by ID below is what removes it.
        if (isForeground) {
            try {
                stopForeground(STOP_FOREGROUND_REMOVE);
            } catch (Exception ignored) {}
            isForeground = false;
        } else {
            try {
                stopForeground(STOP_FOREGROUND_REMOVE);
            } catch (Exception ignored) {}
        }
        if (notificationManager != null) {
            try {
                notificationManager.cancel(NOTIFICATION_ID);
            } catch (Exception ignored) {}
        }
        // Ends the started service. A client still bound through LocalBinder keeps the instance
        // alive until it unbinds.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Covers destruction without a prior stop. When the session is already released, only the
        // foreground, notification and stopSelf steps run.
        clearSession();
        super.onDestroy();
    }
}
