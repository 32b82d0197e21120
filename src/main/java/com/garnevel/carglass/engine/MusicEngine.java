/*
 * Collects now-playing state (playing flag, title, artist, lyric, artwork, position, duration and
 * source) from several feeds and pushes it to a Listener as a JSON string on the main thread. It
 * also sends transport commands outward. start() registers a broadcast receiver, then on a
 * background HandlerThread sets up the HSAE reflection callback and the Kuwo service binding
 * before starting a MediaSession poll every 1800 ms; once bound, the Kuwo poll runs on the
 * main-thread handler every 1500 ms. Each feed overwrites the same instance fields, usually stamps
 * its source via mark(), and calls emit(). Static entry points reach the running instance through
 * sInstance, so they do nothing before start() or after stop().
 */
package com.garnevel.carglass.engine;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.KeyEvent;

import com.garnevel.carglass.util.Prefs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Music engine. It does not request audio focus; passive MediaSession polling only
 * reads the current track meta and never interrupts other players.
 *
 * Control chain (HSAE + broadcasts + MediaKey layered):
 *  1. HSAE MediaRemoteController.next/prev/togglePause (car system-app bridge)
 *  2. Broad-sweep control broadcasts (generic + hsae-namespaced actions and packages)
 *  3. AudioManager.dispatchMediaKeyEvent(media-key code) to act as a car button
 */
public class MusicEngine {

    /**
     * Receives the whole state as built by getStateJson; emit() always calls it on the main
     * looper.
     */
    public interface Listener { void onMusicStateChanged(String json); }

    /**
     * Passed unchanged as the int[] argument both when registering the HSAE callback and when
     * invoking next, prev or togglePause.
     */
    private static final int[] FOCUSES = {5, 3, 15, 7, 2, 1, 11};
    /**
     * All of these go into one IntentFilter in registerReceiver. handleBroadcast picks its parsing
     * branch by a substring of the action, so the A2DP actions get dedicated handling and every
     * other action is parsed through the key lists below.
     */
    private static final String[] RECV_ACTIONS = {
            "com.android.music.playstatechanged",
            "com.android.music.metachanged",
            "com.android.music.queuechanged",
            "com.android.music.playbackcomplete",
            "android.bluetooth.anw.action.A2DP_METADATA",
            "android.bluetooth.anw.action.A2DP_PLAYSTATUS",
            "android.bluetooth.anw.action.A2DP_STREAMSTATUS",
            "com.hsae.media.musicservicecommand",
            "com.hsae.core.MediaControl",
            "com.htc.music.metachanged",
            "com.htc.music.playstatechanged",
            "com.sec.android.app.music.metachanged",
            "com.sec.android.app.music.playstatechanged",
            "com.miui.player.metachanged",
            "com.miui.player.playstatechanged",
            "fm.last.android.metachanged",
            "com.nullsoft.winamp.metachanged",
            "com.amazon.mp3.metachanged",
            "net.jjc1138.android.scrobbler.action.MUSIC_STATUS",
            "com.android.music.musicservicecommand",
    };
    // --- Title/artist/lyric candidate extra keys ---
    private static final String[] TITLE_KEYS = {"track", "title", "song", "name", "music"};
    /**
     * Checked in order by firstExtra, and the first non-empty String extra wins; an intent
     * carrying both "artist" and "singer" yields the "artist" value.
     */
    private static final String[] ARTIST_KEYS = {"artist", "albumartist", "albumArtist", "singer"};
    /**
     * Shared by broadcast parsing, where the keys are intent extras, and by parseMetadata, where
     * they are passed to getString through firstString.
     */
    private static final String[] LYRIC_KEYS = {"lyric", "android.lyric", "android_text",
            "android_bigText", "line", "line1", "line2", "text", "lyrics"};
    // --- Control extension: broad-sweep command broadcast action / package space ---
    private static final String[] CTRL_ACTIONS = {
            "com.android.music.musicservicecommand",
            "com.hsae.media.musicservicecommand",
            "com.hsae.core.MediaControl",
            "com.hsae.core.MEDIA_CONTROL",
            "com.hsae.media.action.MEDIA_CONTROL",
            "com.hsae.bluetoothservice.action.MEDIA_CONTROL",
            "com.hsae.usbmediaservice.action.MEDIA_CONTROL",
    };
    /**
     * controlBroadcasts sends one package-targeted intent per action/package pair, so 7 actions
     * times 6 packages gives 42 broadcasts per command.
     */
    private static final String[] CTRL_PACKAGES = {
            "com.hsae.media", "com.hsae.bluetoothservice", "com.hsae.usbmediaservice",
            "com.luna.music", "com.kugou.android.auto", "com.android.music",
    };

    /**
     * The application context is used so the engine never holds an Activity; it serves receivers,
     * binding, broadcasts and preference reads.
     */
    private final Context mCtx;
    private final Listener mListener;
    /**
     * Sent with every control broadcast as the "from" extra.
     */
    private final String mSelfPackage;

    // --- HSAE reflection ---
    private Object mHsae;
    /**
     * A dynamic Proxy that implements the HSAE callback interface; it is kept so uninitHSAE can
     * unregister the same object.
     */
    private Object mHsaeCallback;
    /**
     * Needed to look up unregisterMediaFocusCallback by its exact parameter type.
     */
    private Class<?> mHsaeCallbackCls;

    // --- state ---
    private boolean playing = false;
    /**
     * These track fields are written by the receiver, both pollers, HSAE callbacks and artwork
     * threads, with no locking. Whichever feed writes last determines what the next emit()
     * reports.
     */
    private String title = "";
    private String artist = "";
    private String album = "";
    /**
     * Holds either a data:image/jpeg;base64 URI or an empty string; an empty value is what allows
     * a feed to try supplying new art.
     */
    private String artwork = "";
    private String lyric = "";
    private long position = 0L;
    private long duration = 0L;
    /**
     * Set by mark(), or directly to "kuwo" by the Kuwo poll; getStateJson also counts a non-empty
     * source as hasData.
     */
    private String source = "";
    /**
     * Uptime in milliseconds at the last mark() call.
     */
    private long lastUpdate = 0L;

    /**
     * The desktop-lyric state last broadcast to Kuwo; syncKuwoDeskLrc only sends when the desired
     * state differs from this value.
     */
    private boolean mKuwoLrcOpen = false;

    private BroadcastReceiver mReceiver;

    private HandlerThread mBgThread;
    /**
     * Runs the MediaSession poll and the HSAE/Kuwo setup; it is created in start() and nulled in
     * stop().
     */
    private Handler mBgHandler;

    /**
     * Filled in onServiceConnected and cleared on disconnect or unbind.
     */
    private Object mKuwoProxy;
    private java.lang.reflect.Method mKuwoGetStatus;
    private java.lang.reflect.Method mKuwoGetMusic;
    /**
     * Gates both the Kuwo poll body and the unbindService call.
     */
    private boolean mKuwoBound = false;
    private static final String KUWO_PKG = "cn.kuwo.kwmusiccas";
    private static final String KUWO_OPEN_DESK_LRC = "cn.kuwo.kwmusicauto.action.OPEN_DESKLYRIC";
    private static final String KUWO_CLOSE_DESK_LRC = "cn.kuwo.kwmusicauto.action.CLOSE_DESKLYRIC";
    /**
     * Sent as the "kuwo_key" extra on both desktop-lyric broadcasts.
     */
    private static final String KUWO_KEY = "YOUR_KUWO_KEY";

    /**
     * Set by start() and cleared by stop(); setLyric, feedFromNotification and
     * onKuwoDeskLrcSettingChanged return silently while it is null.
     */
    private static MusicEngine sInstance;

    /**
     * Nothing runs here; start() must be called to register the receiver and begin polling.
     */
    public MusicEngine(Context ctx, Listener listener) {
        mCtx = ctx.getApplicationContext();
        mListener = listener;
        mSelfPackage = ctx.getPackageName();
    }

    public void start() {
        // The mRunning guard makes repeated start() calls no-ops until stop() clears it.
        if (mRunning) return;
        mRunning = true;
        sInstance = this;
        registerReceiver();
        // An existing thread is reused; stop() nulls it, so a later start() creates a fresh one.
        if (mBgThread == null) {
            mBgThread = new HandlerThread("MusicEngineBg");
            mBgThread.start();
            mBgHandler = new Handler(mBgThread.getLooper());
        }
        // Setup is posted to the background thread so that reflection and binding do not block the
        // caller; the mRunning check skips it if stop() ran first.
        mBgHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mRunning) return;
                initHSAE();
                initKuwoAidl();
                Handler h = mBgHandler;
                // The handler is read into a local because stop() can null mBgHandler from another
                // thread.
                if (h != null) h.post(mPollTask);
            }
        });
    }

    public void stop() {
        // Clearing mRunning first makes any queued poll runnable return without rescheduling
        // itself.
        mRunning = false;
        if (sInstance == this) sInstance = null;
        // Closes the Kuwo desktop lyric if this engine opened it, so it does not stay on screen
        // after stopping.
        if (mKuwoLrcOpen) {
            mKuwoLrcOpen = false;
            sendKuwoDeskLrc(false);
        }
        // This removes only the pending MediaSession poll; the Kuwo poll on mHandler ends when its
        // next run sees mRunning false.
        if (mBgHandler != null) mBgHandler.removeCallbacks(mPollTask);
        uninitKuwoAidl();
        unregisterReceiver();
        uninitHSAE();
        if (mBgThread != null) {
            // quitSafely lets messages that are already due finish before the looper exits.
            mBgThread.quitSafely();
            mBgThread = null;
            mBgHandler = null;
        }
    }

    /**
     * Replaces the lyric from outside; a later track change clears it again through
     * clearTrackExtras or parseMetadata.
     */
    public static void setLyric(String lrc) {
        MusicEngine m = sInstance;
        if (m == null) return;
        m.lyric = (lrc == null) ? "" : lrc;
        m.emit();
    }

    /**
     * Runs on a throwaway thread because the fan-out sends dozens of broadcasts and makes blocking
     * reflective calls. All three channels are tried for every command, whether or not an earlier
     * one worked.
     */
    public void musicControl(final String action) {
        new Thread(new Runnable() { @Override public void run() {
            String cmd = normalize(action);
            controlHSAE(cmd);
            controlBroadcasts(cmd);
            controlMediaKey(cmd);
        }}).start();
    }

    /**
     * Maps aliases onto four commands, and null or unknown input becomes "togglepause". For
     * example, " Prev " is trimmed and lowered to "prev", which gives "previous"; "stop" gives
     * "pause", and "seeknext" gives "next".
     */
    private String normalize(String action) {
        if (action == null) return "togglepause";
        String a = action.trim().toLowerCase();
        if (a.equals("previous") || a.equals("prev") || a.equals("pre") || a.equals("last")) return "previous";
        if (a.equals("next") || a.equals("seeknext")) return "next";
        if (a.equals("play") || a.equals("resume")) return "play";
        if (a.equals("pause") || a.equals("stop")) return "pause";
        return "togglepause";
    }

    /**
     * HSAE is driven only through next, prev and togglePause, so "play" and "pause" both become
     * togglePause. Each method is looked up by name with a single int[] parameter.
     */
    private void controlHSAE(String cmd) {
        try {
            if (mHsae == null) return;
            String m = "togglePause";
            if ("next".equals(cmd)) m = "next";
            else if ("previous".equals(cmd)) m = "prev";
            java.lang.reflect.Method mm = mHsae.getClass().getMethod(m, int[].class);
            // Wrapping FOCUSES in an Object[] passes it as the one int[] argument.
            mm.invoke(mHsae, new Object[]{FOCUSES});
        } catch (Throwable ignore) { }
    }

    /**
     * Each intent carries the command under several extra names and as boolean flags, so receivers
     * that read different extras can all act on it. "togglepause" sets both "play" and "pause" to
     * true. A failure on one pair is swallowed so the remaining pairs still go out.
     */
    private void controlBroadcasts(String cmd) {
        int keyCode = keyCodeFor(cmd);
        for (String act : CTRL_ACTIONS) {
            for (String pkg : CTRL_PACKAGES) {
                try {
                    Intent i = new Intent(act);
                    i.setPackage(pkg);
                    i.putExtra("command", cmd);
                    i.putExtra("cmd", cmd);
                    i.putExtra("control", cmd);
                    i.putExtra("keyCode", keyCode);
                    i.putExtra("key_code", keyCode);
                    i.putExtra("play", cmd.equals("play") || cmd.equals("togglepause"));
                    i.putExtra("pause", cmd.equals("pause") || cmd.equals("togglepause"));
                    i.putExtra("next", cmd.equals("next"));
                    i.putExtra("prev", cmd.equals("previous"));
                    i.putExtra("from", mSelfPackage);
                    mCtx.sendBroadcast(i);
                } catch (Throwable ignore) { }
            }
        }
    }

    /**
     * Dispatches media-button key events, like the car's steering-wheel buttons.
     */
    private void controlMediaKey(String cmd) {
        // dispatchMediaKeyEvent is looked up reflectively, and a down and an up event with the
        // same timestamp form one press. If the lookup or the call throws, a single broadcast
        // carrying the key code is sent instead, with no package set.
        int keyCode = keyCodeFor(cmd);
        try {
            AudioManager am = (AudioManager) mCtx.getSystemService(Context.AUDIO_SERVICE);
            java.lang.reflect.Method m = AudioManager.class.getMethod("dispatchMediaKeyEvent", KeyEvent.class);
            long t = SystemClock.uptimeMillis();
            KeyEvent down = new KeyEvent(t, t, KeyEvent.ACTION_DOWN, keyCode, 0);
            KeyEvent up = new KeyEvent(t, t, KeyEvent.ACTION_UP, keyCode, 0);
            m.invoke(am, down);
            m.invoke(am, up);
        } catch (Throwable t) {
            // fall back to a key-code broadcast
            try {
                Intent kb = new Intent("com.android.music.musicservicecommand");
                kb.putExtra("keyCode", keyCode);
                mCtx.sendBroadcast(kb);
            } catch (Throwable ignore) { }
        }
    }

    /**
     * Only previous and next have their own key codes; play, pause and togglepause all map to
     * PLAY_PAUSE.
     */
    private int keyCodeFor(String cmd) {
        if (cmd.equals("previous")) return KeyEvent.KEYCODE_MEDIA_PREVIOUS;
        if (cmd.equals("next")) return KeyEvent.KEYCODE_MEDIA_NEXT;
        return KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
    }

    /**
     * Null or empty values keep the current title and artist, but the source is still set to
     * "notification" and the state is emitted.
     */
    public static void feedFromNotification(String title, String artist, String source) {
        MusicEngine m = sInstance;
        if (m == null) return;
        if (title != null && title.length() > 0) m.title = title;
        if (artist != null && artist.length() > 0) m.artist = artist;
        m.mark("notification");
        m.emit();
    }

    /**
     * A main-looper handler that delivers listener callbacks and also runs the Kuwo poll.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mRunning = false;

    // ---- MediaSession polling ----
    private final Runnable mPollTask = new Runnable() {
        // Reschedules itself every 1800 ms while running; pollMediaSession catches its own
        // exceptions, so a failed poll never breaks the chain.
        @Override public void run() {
            if (!mRunning) return;
            pollMediaSession();
            Handler h = mBgHandler;
            if (h != null) h.postDelayed(mPollTask, 1800L);
        }
    };

    /**
     * Only the first active session is read. getActiveSessions with a null component normally
     * needs the media-content-control permission or notification-listener access; if the call
     * throws, the catch ends this poll without emitting.
     */
    private void pollMediaSession() {
        try {
            Object svc = mCtx.getSystemService(Context.MEDIA_SESSION_SERVICE);
            if (svc == null) return;
            Class<?> msmCls = Class.forName("android.media.session.MediaSessionManager");
            java.lang.reflect.Method getActive = msmCls.getMethod("getActiveSessions", ComponentName.class);
            List<?> sessions = (List<?>) getActive.invoke(svc, new Object[]{null});
            if (sessions == null || sessions.isEmpty()) return;
            Object controller = sessions.get(0);
            Class<?> mcCls = controller.getClass();
            Object pbState = mcCls.getMethod("getPlaybackState").invoke(controller);
            if (pbState != null) {
                int state = (Integer) pbState.getClass().getMethod("getState").invoke(pbState);
                // 3 is PlaybackState.STATE_PLAYING; paused, buffering and every other state count
                // as not playing.
                playing = (state == 3);
            }
            Object md = mcCls.getMethod("getMetadata").invoke(controller);
            if (md != null) {
                Class<?> mdCls = md.getClass();
                String t = (String) mdCls.getMethod("getString", String.class)
                        .invoke(md, "android.media.metadata.TITLE");
                String ar = (String) mdCls.getMethod("getString", String.class)
                        .invoke(md, "android.media.metadata.ARTIST");
                // A null value keeps the previous title or artist, so a session without these keys
                // does not blank them.
                if (t != null) title = t;
                if (ar != null) artist = ar;
                // Art is read only when none is cached. This path does not clear artwork when the
                // title changes, so cached art stays until another feed clears it.
                if (artwork == null || artwork.length() == 0) {
                    try {
                        Bitmap bmp = (Bitmap) mdCls.getMethod("getBitmap", String.class)
                                .invoke(md, "android.media.metadata.ALBUM_ART");
                        if (bmp != null) artwork = bitmapToDataUri(bmp);
                    } catch (Throwable ig) { }
                }
            }
            // Emits on every successful poll even when nothing changed, so the listener receives
            // JSON roughly every 1.8 s.
            mark("mediasession");
            emit();
        } catch (Throwable ignore) { }
    }

    // ---- Kuwo AIDL ----
    private final android.content.ServiceConnection mKuwoConn = new android.content.ServiceConnection() {
        // Converts the binder through the Stub's asInterface, then caches the no-argument methods
        // named a and c for the poll, and starts the poll on the main handler. Any failure leaves
        // mKuwoBound false, and no poll is started.
        @Override public void onServiceConnected(ComponentName name, android.os.IBinder binder) {
            try {
                Class<?> stub = Class.forName("cn.kuwo.autosdk.IAutoSdkAidlInterface$Stub");
                java.lang.reflect.Method asInterface = stub.getMethod("asInterface", android.os.IBinder.class);
                mKuwoProxy = asInterface.invoke(null, binder);
                Class<?> proxyCls = mKuwoProxy.getClass();
                mKuwoGetStatus = proxyCls.getMethod("a");
                mKuwoGetMusic = proxyCls.getMethod("c");
                mKuwoBound = true;
                mHandler.post(mKuwoPollTask);
            } catch (Throwable t) {
                mKuwoBound = false;
            }
        }
        // The running poll keeps rescheduling with these cleared and simply skips its body; a
        // reconnect fills the fields again.
        @Override public void onServiceDisconnected(ComponentName name) {
            mKuwoBound = false;
            mKuwoProxy = null;
            mKuwoGetStatus = null;
            mKuwoGetMusic = null;
        }
    };

    private final Runnable mKuwoPollTask = new Runnable() {
        @Override public void run() {
            if (!mRunning) return;
            if (mKuwoBound && mKuwoProxy != null) {
                try {
                    int status = 0;
                    if (mKuwoGetStatus != null) {
                        Object s = mKuwoGetStatus.invoke(mKuwoProxy);
                        if (s instanceof Integer) status = (Integer) s;
                    }
                    // Only status values 3 and 4 count as playing; a non-Integer result leaves
                    // status at 0, which counts as not playing.
                    boolean isPlaying = (status == 3 || status == 4);
                    Object music = null;
                    if (mKuwoGetMusic != null) music = mKuwoGetMusic.invoke(mKuwoProxy);
                    String t = music != null ? stringOf(music, "getName") : "";
                    String ar = music != null ? stringOf(music, "getArtist") : "";
                    // A reading with no name is ignored entirely, so the other feeds keep their
                    // state.
                    if (t != null && t.length() > 0) {
                        // Computed before the fields are overwritten; unlike the MediaSession
                        // poll, this path emits only when the title, artist or playing flag
                        // differs.
                        boolean changed = !t.equals(title) || !ar.equals(artist)
                                || isPlaying != playing;
                        // On a new track, the lyric, artwork and last request are dropped so the
                        // cover below can be fetched.
                        if (!t.equals(title) || !ar.equals(artist)) {
                            clearTrackExtras();
                        }
                        title = t;
                        artist = ar;
                        playing = isPlaying;
                        source = "kuwo";
                        String pic = music != null ? stringOf(music, "getImageUrl") : "";
                        // Falls back from getImageUrl to getPic when the first is empty.
                        if (pic == null || pic.length() == 0) {
                            pic = music != null ? stringOf(music, "getPic") : "";
                        }
                        // loadArtworkAsync also ignores a URL equal to its last request, so the
                        // same cover is not fetched again on every 1500 ms tick.
                        if (pic != null && pic.length() > 0 && !pic.equals(artwork)) {
                            loadArtworkAsync(pic);
                        }
                        if (changed) emit();
                    }
                } catch (Throwable ignore) { }
            }
            // Reschedules even when unbound or after an exception, and stops only when mRunning is
            // false.
            mHandler.postDelayed(mKuwoPollTask, 1500L);
        }
    };

    /**
     * Never returns null: a missing method, an exception or a non-String result all give "", which
     * lets callers call equals on the result directly.
     */
    private static String stringOf(Object obj, String method) {
        try {
            java.lang.reflect.Method m = obj.getClass().getMethod(method);
            Object r = m.invoke(obj);
            return r instanceof String ? (String) r : "";
        } catch (Throwable t) { return ""; }
    }

    /**
     * Flags of 0 omit BIND_AUTO_CREATE, so the connection is made only if the Kuwo service is
     * running or is started later by other means.
     */
    private void initKuwoAidl() {
        try {
            if (!isKuwoInstalled()) return;
            Intent i = new Intent("cn.kuwo.service.AutoSdkService");
            i.setPackage(KUWO_PKG);
            mCtx.bindService(i, mKuwoConn, 0);
        } catch (Throwable ignore) { }
    }

    /**
     * getPackageInfo throws when the package is absent, which maps to false.
     */
    private boolean isKuwoInstalled() {
        try { mCtx.getPackageManager().getPackageInfo(KUWO_PKG, 0); return true; }
        catch (Throwable t) { return false; }
    }

    /**
     * Unbinds only after a successful connection; the fields are cleared either way.
     */
    private void uninitKuwoAidl() {
        try { if (mKuwoBound) mCtx.unbindService(mKuwoConn); } catch (Throwable ignore) { }
        mKuwoBound = false;
        mKuwoProxy = null;
        mKuwoGetStatus = null;
        mKuwoGetMusic = null;
    }

    /**
     * Scales the bitmap so its longer side is at most 220 px and never upscales. For example,
     * 880x440 gives a scale of 0.25 and 220x110, while 100x80 keeps a scale of 1. It encodes as
     * JPEG at quality 72; NO_WRAP keeps the Base64 free of newlines. Any failure returns "".
     */
    private static String bitmapToDataUri(Bitmap bmp) {
        try {
            int w = bmp.getWidth(), h = bmp.getHeight();
            int max = 220;
            float scale = Math.min(1f, (float) max / Math.max(w, h));
            Bitmap scaled = Bitmap.createScaledBitmap(bmp, (int) (w * scale),
                    (int) (h * scale), true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, 72, bos);
            byte[] b = bos.toByteArray();
            return "data:image/jpeg;base64," + Base64.encodeToString(b, Base64.NO_WRAP);
        } catch (Throwable t) { return ""; }
    }

    /**
     * The last URL handed to loadArtworkAsync; clearing it on a track change allows the same URL
     * to be fetched again.
     */
    private String mArtReq;

    /**
     * Resets the per-track extras (lyric, artwork and last art request), so the next feed can
     * supply fresh ones.
     */
    private void clearTrackExtras() {
        lyric = "";
        artwork = "";
        mArtReq = null;
    }

    /**
     * Async fetch of the cover (http(s)/content/file), decoded and scaled to a data: URI.
     */
    private void loadArtworkAsync(String url) {
        String u = (url == null) ? "" : url.trim();
        if (u.length() == 0 || u.equals(mArtReq)) return;
        mArtReq = u;
        final String req = u;
        new Thread(new Runnable() { @Override public void run() {
            Bitmap bmp = null;
            try {
                if (req.startsWith("http://") || req.startsWith("https://")) {
                    HttpURLConnection conn = (HttpURLConnection) new URL(req).openConnection();
                    conn.setConnectTimeout(4000);
                    conn.setReadTimeout(6000);
                    conn.setInstanceFollowRedirects(true);
                    int len = conn.getContentLength();
                    // len <= 0 covers an unknown length (-1). A declared length over 4 MiB, such
                    // as 5 MiB, skips the download and leaves bmp null.
                    if (len <= 0 || len <= 4 * 1024 * 1024) {
                        InputStream in = conn.getInputStream();
                        if (in != null) {
                            try { bmp = BitmapFactory.decodeStream(in); }
                            finally { try { in.close(); } catch (Throwable ig) { } }
                        }
                    }
                    conn.disconnect();
                } else if (req.startsWith("content://")) {
                    InputStream in = mCtx.getContentResolver().openInputStream(Uri.parse(req));
                    if (in != null) {
                        try { bmp = BitmapFactory.decodeStream(in); }
                        finally { try { in.close(); } catch (Throwable ig) { } }
                    }
                } else {
                    String path = req.startsWith("file://") ? Uri.parse(req).getPath() : req;
                    bmp = BitmapFactory.decodeFile(path);
                }
            } catch (Throwable ignore) { }
            if (bmp != null) artwork = bitmapToDataUri(bmp);
            // emit() runs even when decoding failed, in which case artwork keeps its current
            // value.
            emit();
        }}, "music-artwork").start();
    }

    // ---- HSAE reflection init (callback interface proxied via reflection) ----
    private void initHSAE() {
        // Class.forName throws on systems without this class, and everything below is then
        // skipped. The callback type comes from the first parameter of registerMediaFocusCallback,
        // or otherwise from findCallbackInterface. The proxy forwards every call to
        // handleHsaeCallback.
        try {
            Class<?> cls = Class.forName("android.media.hsae.MediaRemoteController");
            mHsae = cls.newInstance();
            Class<?> cbCls = null;
            for (java.lang.reflect.Method m : cls.getMethods()) {
                if ("registerMediaFocusCallback".equals(m.getName()) && m.getParameterTypes().length >= 1) {
                    cbCls = m.getParameterTypes()[0];
                    break;
                }
            }
            if (cbCls == null) cbCls = findCallbackInterface(cls);
            if (cbCls == null) return;
            mHsaeCallbackCls = cbCls;
            // Classes from the boot class path report a null loader, so the app's own loader is
            // used instead.
            ClassLoader cl = cbCls.getClassLoader() != null ? cbCls.getClassLoader()
                    : MusicEngine.class.getClassLoader();
            mHsaeCallback = java.lang.reflect.Proxy.newProxyInstance(cl,
                    new Class[]{cbCls}, new InvocationHandler() {
                @Override public Object invoke(Object proxy, java.lang.reflect.Method method,
                        Object[] args) {
                    try {
                        handleHsaeCallback(method.getName(), args);
                    } catch (Throwable ignore) { }
                    // Returning null for a primitive return type would make the proxy throw a
                    // NullPointerException, so defaultValue supplies zero or false.
                    return defaultValue(method.getReturnType());
                }
            });
            java.lang.reflect.Method register = null;
            for (java.lang.reflect.Method m : cls.getMethods()) {
                if ("registerMediaFocusCallback".equals(m.getName())) { register = m; break; }
            }
            // Invoked with exactly two arguments; if the real signature differs, invoke throws,
            // the exception is swallowed, and no callbacks arrive.
            if (register != null) register.invoke(mHsae, mHsaeCallback, FOCUSES);
        } catch (Throwable ignore) { }
    }

    /**
     * Tries the two nested names in order and returns the first that loads, or null.
     */
    private static Class<?> findCallbackInterface(Class<?> cls) {
        String[] names = {"android.media.hsae.MediaRemoteController$OnAudioFocusCallBack",
                "android.media.hsae.MediaRemoteController$OnMediaFocusCallback"};
        for (String n : names) {
            try { return Class.forName(n); } catch (Throwable ignore) { }
        }
        return null;
    }

    /**
     * Unregisters using the same proxy object and the parameter type recorded at init.
     */
    private void uninitHSAE() {
        try {
            if (mHsae != null && mHsaeCallback != null) {
                java.lang.reflect.Method m = mHsae.getClass().getMethod(
                        "unregisterMediaFocusCallback", mHsaeCallbackCls);
                m.invoke(mHsae, mHsaeCallback);
            }
        } catch (Throwable ignore) { }
    }

    /**
     * HSAE callback: playback state, metadata and position/duration.
     */
    private void handleHsaeCallback(String method, Object[] args) {
        // Arguments are read from index 1 upward, and args[0] is never read. Unrecognised method
        // names return before mark() and emit(), so they leave the source unchanged.
        if (method == null || args == null) return;
        if ("onPlaybackStateChanged".equals(method)) {
            int state = (args.length >= 2 && args[1] instanceof Integer) ? (Integer) args[1] : -1;
            playing = (state == 3);
        } else if ("onMetadataChanged".equals(method)) {
            if (args.length >= 2) parseMetadata(args[1]);
        } else if ("onPositionDuration".equals(method)) {
            // Each value is taken only when there are at least three arguments and that argument
            // is a Long.
            if (args.length >= 3 && args[1] instanceof Long) position = (Long) args[1];
            if (args.length >= 3 && args[2] instanceof Long) duration = (Long) args[2];
        } else {
            return;
        }
        mark("hsae");
        emit();
    }

    /**
     * DISPLAY_* keys are tried before the standard keys, then the loose names. firstString returns
     * either null or a non-empty string, so null keeps the previous value. A title change clears
     * the lyric, artwork and last art request, just as clearTrackExtras does.
     */
    private void parseMetadata(Object md) {
        if (md == null) return;
        String t = firstString(md, new String[]{
                "android.media.metadata.DISPLAY_TITLE",
                "android.media.metadata.TITLE",
                "title", "track", "song"});
        String ar = firstString(md, new String[]{
                "android.media.metadata.DISPLAY_SUBTITLE",
                "android.media.metadata.ARTIST",
                "android.media.metadata.ALBUM_ARTIST",
                "artist", "subtitle", "singer"});
        boolean titleChanged = t != null && t.length() > 0 && !t.equals(title);
        if (t != null) title = t;
        if (ar != null) artist = ar;
        if (titleChanged) {
            lyric = "";
            artwork = "";
            mArtReq = null;
        }
        // A lyric in the metadata replaces the current one; without one, the value from setLyric
        // or a broadcast stays.
        String lrc = firstString(md, LYRIC_KEYS);
        if (lrc != null) lyric = lrc;
        if (artwork == null || artwork.length() == 0) {
            // An embedded bitmap is preferred; a URI is fetched only when none of the bitmap keys
            // yields a Bitmap.
            if (!tryMetadataBitmap(md)) {
                String icon = firstString(md, new String[]{
                        "android.media.metadata.DISPLAY_ICON_URI",
                        "android.media.metadata.ALBUM_ART_URI",
                        "android.media.metadata.ART_URI",
                        "iconUri", "icon", "cover", "coverUri"});
                if (icon != null && icon.length() > 0) loadArtworkAsync(icon);
            }
        }
    }

    /**
     * The first key that returns a Bitmap wins, and the method returns true at that point
     * regardless of what bitmapToDataUri produced.
     */
    private boolean tryMetadataBitmap(Object md) {
        String[] keys = {"android.media.metadata.ALBUM_ART",
                "android.media.metadata.ART",
                "android.media.metadata.DISPLAY_ICON"};
        for (String k : keys) {
            try {
                Object bmp = md.getClass().getMethod("getBitmap", String.class).invoke(md, k);
                if (bmp instanceof Bitmap) {
                    artwork = bitmapToDataUri((Bitmap) bmp);
                    return true;
                }
            } catch (Throwable ignore) { }
        }
        return false;
    }

    /**
     * Calls getString(String) reflectively, so it works on any object exposing that method, such
     * as MediaMetadata or Bundle. Empty strings are skipped, and null means no key matched.
     */
    private String firstString(Object bundle, String[] keys) {
        for (String k : keys) {
            try {
                Object v = bundle.getClass().getMethod("getString", String.class).invoke(bundle, k);
                if (v instanceof String && ((String) v).length() > 0) return (String) v;
            } catch (Throwable ignore) { }
        }
        return null;
    }

    /**
     * Gives null for reference types and void, and zero or false for each primitive.
     */
    private static Object defaultValue(Class<?> t) {
        if (t == null || !t.isPrimitive() || t == void.class) return null;
        if (t == boolean.class) return Boolean.FALSE;
        if (t == int.class) return 0;
        if (t == long.class) return 0L;
        if (t == float.class) return 0f;
        if (t == double.class) return 0d;
        if (t == short.class) return (short) 0;
        if (t == byte.class) return (byte) 0;
        if (t == char.class) return (char) 0;
        return null;
    }

    // ---- broadcast receive (system broadcasts / car control broadcasts) ----
    private void registerReceiver() {
        // A receiver registered without a Handler runs onReceive on the main thread.
        mReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                handleBroadcast(intent);
            }
        };
        IntentFilter f = new IntentFilter();
        for (String a : RECV_ACTIONS) f.addAction(a);
        mCtx.registerReceiver(mReceiver, f);
    }

    private void unregisterReceiver() {
        if (mReceiver != null) {
            try { mCtx.unregisterReceiver(mReceiver); } catch (Throwable ignore) { }
            mReceiver = null;
        }
    }

    /**
     * An A2DP_METADATA intent carries one attribute: Attribute_id 1 sets the title and 2 sets the
     * artist. Any other id with non-empty text sets nothing but still counts as touched.
     */
    private void handleBroadcast(Intent intent) {
        String action = intent.getAction();
        if (action == null) return;
        boolean touched = false;
        if (action.contains("A2DP_METADATA")) {
            int attrId = intent.getIntExtra("Attribute_id", -1);
            String text = intent.getStringExtra("MetaData");
            if (text != null && text.length() > 0) {
                if (attrId == 1) {
                    if (!text.equals(title)) clearTrackExtras();
                    title = text;
                } else if (attrId == 2) {
                    artist = text;
                }
                touched = true;
            }
        } else if (action.contains("A2DP_PLAYSTATUS") || action.contains("A2DP_STREAMSTATUS")) {
            int play = intent.getIntExtra("PlayStatus", -1);
            int stream = intent.getIntExtra("StreamStatus", -1);
            // A value of 1 wins over 0; for example, PlayStatus 0 with StreamStatus 1 gives
            // playing true. -1 means the extra is absent, so both absent leaves the state
            // untouched.
            if (play == 1 || stream == 1) { playing = true; touched = true; }
            else if (play == 0 || stream == 0) { playing = false; touched = true; }
        } else {
            String t = firstExtra(intent, TITLE_KEYS);
            if (t != null) {
                if (t.length() > 0 && !t.equals(title)) clearTrackExtras();
                title = t;
                touched = true;
            }
            String ar = firstExtra(intent, ARTIST_KEYS);
            if (ar != null) { artist = ar; touched = true; }
            String lrc = firstExtra(intent, LYRIC_KEYS);
            // A lyric alone does not count as touched, so it does not change the source.
            if (lrc != null) lyric = lrc;
            // The boolean "playing" extra takes priority over "playstate". For "playstate", 1 or 3
            // means playing, so 2 gives false, and a negative or absent value is ignored.
            if (intent.hasExtra("playing")) {
                playing = intent.getBooleanExtra("playing", playing);
                touched = true;
            } else if (intent.hasExtra("playstate")) {
                int s = intent.getIntExtra("playstate", -1);
                if (s >= 0) { playing = (s == 1 || s == 3); touched = true; }
            } else if (action.contains("playbackcomplete")) { playing = false; touched = true; }
        }
        // emit() runs even when nothing was recognised; in that case the source stays as it was.
        if (touched) mark("broadcast");
        emit();
    }

    /**
     * getStringExtra returns null for an extra that is not a String, so an int "track" extra is
     * skipped and the next key is tried.
     */
    private static String firstExtra(Intent intent, String[] keys) {
        for (String k : keys) {
            if (intent.hasExtra(k)) {
                String v = intent.getStringExtra(k);
                if (v != null && v.length() > 0) return v;
            }
        }
        return null;
    }

    /**
     * Records which feed last supplied state and the uptime of that update.
     */
    private void mark(String src) {
        source = src;
        lastUpdate = SystemClock.uptimeMillis();
    }

    /**
     * Runs the lyric-window sync first so it follows the playing flag. The JSON is built on the
     * calling thread, so the listener later receives the state as it was at the moment of emit().
     */
    private void emit() {
        if (mListener == null) return;
        syncKuwoDeskLrc();
        final String json = getStateJson();
        mHandler.post(new Runnable() {
            @Override public void run() { mListener.onMusicStateChanged(json); }
        });
    }

    /**
     * Backslashes are replaced first so the backslashes added for quotes are not doubled; for
     * example, a"b becomes a\"b. Null becomes "".
     */
    private static String jsonEscape(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }

    /**
     * hasData is true when the source, title or artist is non-empty or when playing is true.
     * String fields are quoted and escaped, while position and duration are written as raw
     * numbers.
     */
    public String getStateJson() {
        boolean hasData = (source != null && source.length() > 0)
                || (title != null && title.length() > 0)
                || (artist != null && artist.length() > 0)
                || playing;
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"hasData\":").append(hasData ? "true" : "false").append(',');
        sb.append("\"source\":\"").append(jsonEscape(source)).append("\"").append(',');
        sb.append("\"playing\":").append(playing ? "true" : "false").append(',');
        sb.append("\"title\":\"").append(jsonEscape(title)).append("\"").append(',');
        sb.append("\"artist\":\"").append(jsonEscape(artist)).append("\"").append(',');
        sb.append("\"album\":\"").append(jsonEscape(album)).append("\"").append(',');
        sb.append("\"artwork\":\"").append(jsonEscape(artwork)).append("\"").append(',');
        sb.append("\"position\":").append(position).append(',');
        sb.append("\"lyric\":\"").append(jsonEscape(lyric)).append("\"").append(',');
        sb.append("\"duration\":").append(duration).append("}");
        return sb.toString();
    }

    /**
     * The window should be open only when the preference is on and playback is running, and a
     * broadcast is sent only on a change. If reading the preference throws, want stays false,
     * which closes the window.
     */
    private void syncKuwoDeskLrc() {
        boolean want = false;
        try { want = Prefs.getKuwoDeskLrc(mCtx) && playing; } catch (Throwable ignore) { }
        if (want == mKuwoLrcOpen) return;
        mKuwoLrcOpen = want;
        sendKuwoDeskLrc(want);
    }

    /**
     * Addressed to the Kuwo package only, carrying the open or close action and the key extra.
     */
    private void sendKuwoDeskLrc(boolean open) {
        try {
            Intent i = new Intent(open ? KUWO_OPEN_DESK_LRC : KUWO_CLOSE_DESK_LRC);
            i.setPackage(KUWO_PKG);
            i.putExtra("kuwo_key", KUWO_KEY);
            mCtx.sendBroadcast(i);
        } catch (Throwable ignore) { }
    }

    /**
     * For example, with the preference turned off, the cache becomes true while want is false, so
     * a close is sent. With the preference on during playback, the cache becomes false while want
     * is true, so an open is sent.
     */
    public static void onKuwoDeskLrcSettingChanged() {
        MusicEngine m = sInstance;
        if (m == null) return;
        // invert the cached state so that the sync below always re-sends the broadcast
        m.mKuwoLrcOpen = !Prefs.getKuwoDeskLrc(m.mCtx);
        m.syncKuwoDeskLrc();
    }
}
