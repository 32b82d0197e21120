package com.garnevel.carglass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;

import com.garnevel.carglass.engine.LocalMusicEngine;
import com.hsae.autosdk.air.Air;
import com.hsae.autosdk.radio.Radio;
import com.hsae.bluetoothsdk.Bluetooth;
import com.jalbevo.link.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The music, radio and climate cards of the home screen, fed by their engines and the head-unit stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class CardsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so that close can take the activity started by this test through its lifecycle.
     */
    private ActivityController<MainActivity> run;

    /**
     * Builds and sets up a fresh MainActivity, then returns the card with the given id.
     */
    private View start(int card) {
        run = Robolectric.buildActivity(MainActivity.class).setup();
        return run.get().findViewById(card);
    }

    @After
    public void close() {
        // Runs pause, stop and destroy in the order Android uses.
        run.pause().stop().destroy();
    }

    @Test
    public void musicCardShowsAnotherPlayersSongAndItsButtonsControlThePlayer() throws Exception {
        View card = start(R.id.music_player);
        // Simulates another player announcing its track; the card should draw the title and the
        // artist as separate texts.
        app.sendBroadcast(new Intent("com.android.music.metachanged")
                .putExtra("track", "Yellow").putExtra("artist", "Coldplay").putExtra("playing", true));
        waitFor(() -> shown(card).contains("|Yellow|") && shown(card).contains("|Coldplay|"));

        // Taps the centre of the card's next-track area, then waits for a media-next key to be
        // dispatched through the AudioManager.
        RectF next = (RectF) field(card, "mRNext");
        tap(card, next.centerX(), next.centerY());
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        waitFor(() -> shadowOf(am).getDispatchedMediaKeyEvents().stream()
                .anyMatch(k -> k.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT));
    }

    @Test
    public void localSourcePlaysALocalSongWithItsLyric() throws Exception {
        // The lyric line timed at 00:00 is the one expected on screen right after playback starts.
        playLocalSong("[00:00.00]Good morning sunshine\n[03:00.00]end\n".getBytes(StandardCharsets.UTF_8), "Good morning sunshine");
    }

    /** A lyric file in the GBK encoding that Chinese players write shows in Chinese. */
    @Test
    public void aGbkLyricShowsInChinese() throws Exception {
        // The bytes are GBK, not UTF-8, so the card only shows the expected line if the lyric is
        // decoded as GBK.
        playLocalSong("[00:00.00]早上好阳光\n[03:00.00]end\n".getBytes("GBK"), "早上好阳光");
    }

    private void playLocalSong(byte[] lyric, String line) throws Exception {
        // The lyric is written next to the song with the same base name.
        File dir = app.getExternalFilesDir("Music");
        File song = new File(dir, "morning.mp3");
        try (FileOutputStream o = new FileOutputStream(song)) { o.write(new byte[4096]); }
        try (FileOutputStream o = new FileOutputStream(new File(dir, "morning.lrc"))) { o.write(lyric); }
        // Set before the provider is registered, because its query returns this path.
        Media.path = song.getAbsolutePath();
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // Registers the file with the shadow player, with a 200000 ms duration, so that it can be
        // played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(200000, 0));
        View card = start(R.id.music_player);
        LocalMusicEngine local = (LocalMusicEngine) field(run.get(), "mLocalMusic");
        // The engine scans in the background, so this waits until exactly one song is known.
        waitFor(() -> local.getSongs().size() == 1);   // the engine scans the media store in the background

        // A tap near the top centre opens the source dialog; item 1 must be the provider's song
        // shown as "title - artist".
        tap(card, card.getWidth() / 2f, 4f);
        assertEquals("Morning - Sun", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1].toString());
        Finger.tap(ShadowAlertDialog.getLatestAlertDialog().getListView().getChildAt(1));
        // All three must hold together: the lyric line, the title, and a playing state in the
        // engine's JSON.
        waitFor(() -> shown(card).contains("|" + line + "|") && shown(card).contains("|Morning|")
                && local.getStateJson().contains("\"playing\":true"));
    }

    @Test
    public void radioCardShowsTheTunerAndSeeksAndPausesIt() throws Exception {
        // Two FM stations, tuned to 97.4, so one seek up should land on 101.7.
        Radio.Tuner tuner = Radio.install(app).setStations(Radio.FM, 97.4, 101.7);
        tuner.playFrequency(Radio.FM, 97.4);
        View card = start(R.id.radio_capsule);
        waitFor(() -> shown(card).contains("|97.4 MHz|"));

        @SuppressWarnings("unchecked")
        RectF seekUp = ((List<RectF>) field(card, "mHitRects")).get(2);
        tap(card, seekUp.centerX(), seekUp.centerY());
        assertEquals(101.7, tuner.getRadioInfo().getFreq(), 1e-6);
        waitFor(() -> shown(card).contains("|101.7 MHz|"));

        // The tuner was playing, so the tap pauses it.
        tap(card, card.getWidth() / 2f, 4f);   // the card body: play/pause
        assertFalse(tuner.getPlayStatus());
    }

    @Test
    public void airCardShowsTheClimateTemperatureAndFan() throws Exception {
        // The expected string lists every text the card draws in draw order, with temperature 22,
        // fan level 3 and AC on.
        Air.install(app).setOn(true).setTemperature("22", "22").setWindLevel(3).setWindMode(1).setAc(true);
        View card = start(R.id.air_capsule);
        waitFor(() -> shown(card).contains("|22℃|空调|3档|风力|吹头|风向|ON|AC|"));
    }

    @Test
    public void statusBarStyleShowsTheConnectedPhonesBattery() throws Exception {
        // A connected phone at 80 % battery should make the card draw the matching battery image
        // once the status-bar style is chosen.
        Bluetooth.install(app).pair("Pixel", "AA:BB").connect("AA:BB").setBattery(80);
        View card = start(R.id.air_capsule);
        // The style is switched in a separate settings activity, and the card already on screen
        // must pick up the change.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Finger.tap(settings, "玻璃与界面", false);
        Finger.tap(settings, "空调胶囊：状态栏", false);
        waitFor(() -> images(card).contains("drawable/d531_battery_80"));
    }

    /** The images the view draws (their resource names). */
    private static String images(View v) {
        StringBuilder sb = new StringBuilder();
        // An anonymous Canvas overrides drawBitmap to collect each bitmap's shadow description,
        // which the check reads as a resource name.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawBitmap(Bitmap b, float x, float y, Paint p) { sb.append(shadowOf(b).getDescription()); }
        });
        return sb.toString();
    }

    /** Android's media provider, which Robolectric lacks: it lists one song. */
    public static class Media extends ContentProvider {
        static String path;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] cols, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(cols);
            // MatrixCursor needs exactly as many values as requested columns; the values are
            // placed by position, so they only line up if the caller asks for the columns in the
            // matching order.
            c.addRow(new Object[]{path, "Morning", "Sun", "", 200000L, 1});
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The texts the view draws, each between bars. */
    private static String shown(View v) {
        // The view must already be laid out, because createBitmap rejects a zero width or height.
        Canvas c = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        v.draw(c);
        ShadowLegacyCanvas s = Shadow.extract(c);
        StringBuilder sb = new StringBuilder("|");
        // Each drawn text is wrapped in bars, so contains("|x|") matches a whole string, e.g.
        // "|22℃|空调|" but not a partial "2℃".
        for (int i = 0; i < s.getTextHistoryCount(); i++) sb.append(s.getDrawnTextEvent(i).text).append('|');
        return sb.toString();
    }

    private static void tap(View v, float x, float y) {
        // Converts pixel coordinates into fractions of the view's width and height for
        // Finger.press.
        Finger.press(v, x / v.getWidth(), y / v.getHeight(), 150, 0);
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField only finds fields declared on the runtime class itself, not those it
        // inherits.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Runs the main looper, and the clock the engines' threads wait on, until done (10 s at most). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // A 10 s deadline; each idleFor moves the main looper's clock forward by 50 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
