/*
 * Drives the app market and version-history screens against a local MarketStub that serves three
 * APK files from a temporary folder. Before each test, the stub starts on a free port and the
 * saved market host is pointed at it; after each test, the stub is stopped. Lists load
 * asynchronously, so every check waits with waitFor, which idles the main looper between polls. A
 * download is checked end to end: tap 下载, wait for the 下载完成 dialog and confirm it, then compare
 * the started install intent and the downloaded bytes with the served file.
 */
package com.garnevel.carglass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garnevel.carglass.util.Prefs;
import com.garnevel.stub.MarketStub;
import com.jalbevo.link.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** The market through AppMarketActivity / AppHistoryActivity against the MarketStub server. */
@RunWith(RobolectricTestRunner.class)
public class AppMarketTest {

    /**
     * The stub serves this folder, where each file is named after a package and a version.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private MarketStub stub;

    @Before
    public void startMarket() throws Exception {
        // Gives two packages, with alpha in two versions, so the market shows two rows and alpha
        // has a history; the sizes produce the expected labels, 3072 bytes as "3.0 KB" and 1536 as
        // "1.5 KB".
        apk("alpha_1.0.apk", 2048);
        apk("alpha_1.1.apk", 3072);
        apk("beta_2.0.apk", 1536);
        stub = new MarketStub(tmp.getRoot());
        // Port 0 lets the system choose a free port; the value start returns is used as the port
        // after the colon.
        Prefs.setMarketHost(RuntimeEnvironment.getApplication(), "127.0.0.1:" + stub.start(0));
    }

    @After
    public void stopMarket() throws Exception { stub.stop(); }

    @Test
    public void marketListsAppsDownloadsInstallsAndOpensHistory() throws Exception {
        AppMarketActivity a = Robolectric.setupActivity(AppMarketActivity.class);
        final ViewGroup list = a.findViewById(R.id.list);
        // One row per package, not per file, so three files give two rows.
        waitFor(() -> list.getChildCount() == 2);
        // text() joins texts without separators, so the version "1.1" runs straight into the size
        // "3.0 KB" and produces "1.13.0 KB".
        assertTrue(text(list.getChildAt(0)), text(list.getChildAt(0)).contains("alpha版本 1.13.0 KB · 含历史版本"));
        assertTrue(text(list.getChildAt(1)), text(list.getChildAt(1)).contains("beta版本 2.01.5 KB"));

        // Row 1 is beta, so this downloads beta_2.0.apk.
        Finger.tap(find(list.getChildAt(1), "下载"));
        installFromPrompt();
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The served file and the one found in the Downloads/CarGlass folder by prefix must match
        // byte for byte.
        assertArrayEquals(bytes(new File(tmp.getRoot(), "beta_2.0.apk")), bytes(downloaded("beta_")));

        // Alpha's row has a history button, which starts the history screen with the package,
        // latest version and history flag as extras.
        Finger.tap(find(list.getChildAt(0), "历史版本"));
        Intent hist = shadowOf(a).getNextStartedActivity();
        assertEquals(AppHistoryActivity.class.getName(), hist.getComponent().getClassName());
        assertEquals("alpha", hist.getStringExtra("pkg"));
        assertEquals("1.1", hist.getStringExtra("version"));
        assertTrue(hist.getBooleanExtra("hasHistory", false));
    }

    @Test
    public void historyListsVersionsAndInstallsAnOlderOne() throws Exception {
        // The extras copy what the market row passes, so the history screen can load alpha's
        // versions on its own.
        Intent it = new Intent(RuntimeEnvironment.getApplication(), AppHistoryActivity.class)
                .putExtra("id", 2).putExtra("pkg", "alpha").putExtra("name", "alpha")
                .putExtra("version", "1.1").putExtra("icon", "").putExtra("hasHistory", true);
        AppHistoryActivity h = Robolectric.buildActivity(AppHistoryActivity.class, it).setup().get();
        final ViewGroup list = h.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 2);
        // Versions are listed newest first, with the latest one marked 最新; text after the "· " is
        // not checked.
        assertTrue(text(list.getChildAt(0)), text(list.getChildAt(0)).startsWith("版本 1.1（最新）3.0 KB · "));
        assertTrue(text(list.getChildAt(1)).startsWith("版本 1.0"));

        // Row 1 is the older 1.0, so the bytes must match alpha_1.0.apk and not the latest file.
        Finger.tap(find(list.getChildAt(1), "下载"));
        installFromPrompt();
        assertEquals(Intent.ACTION_VIEW, shadowOf(h).getNextStartedActivity().getAction());
        assertArrayEquals(bytes(new File(tmp.getRoot(), "alpha_1.0.apk")), bytes(downloaded("alpha_")));
    }

    @Test
    public void unansweredHostShowsLoadFailure() throws Exception {
        // Binding to port 0 and closing at once gives a port that was free and now has nothing
        // listening, so the market request fails to connect.
        ServerSocket s = new ServerSocket(0);
        int dead = s.getLocalPort();
        s.close();
        Prefs.setMarketHost(RuntimeEnvironment.getApplication(), "127.0.0.1:" + dead);
        final TextView status = Robolectric.setupActivity(AppMarketActivity.class).findViewById(R.id.tv_status);
        waitFor(() -> status.getText().toString().startsWith("加载失败"));
        assertEquals("加载失败\n请检查网络，或确认域名可访问后点「刷新」", status.getText().toString());

        // The history screen, given only a package, reaches the same dead host and must also show
        // the failure.
        final TextView hStatus = Robolectric.buildActivity(AppHistoryActivity.class,
                new Intent().putExtra("pkg", "alpha")).setup().get().findViewById(R.id.tv_status);
        waitFor(() -> hStatus.getText().toString().startsWith("加载失败"));
    }

    @Test
    public void settingsSavesHostAndOpensMarket() {
        SettingsActivity s = Robolectric.setupActivity(SettingsActivity.class);
        Finger.tap(s, "应用市场", false);
        View body = s.findViewById(R.id.settings_body);
        ((EditText) findEdit(body)).setText("127.0.0.1:8090");
        Finger.tap(find(body, "保存"));
        assertEquals("127.0.0.1:8090", Prefs.getMarketHost(s));
        Finger.tap(find(body, "打开应用市场"));
        assertEquals(AppMarketActivity.class.getName(),
                shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- helpers ----

    private void apk(String name, int size) throws Exception {
        // Starts with the ZIP signature bytes, then fills the rest from the name's hash plus the
        // index, so each file has different contents and a byte comparison notices the wrong file.
        byte[] b = new byte[size];
        b[0] = 'P'; b[1] = 'K'; b[2] = 3; b[3] = 4;
        for (int i = 4; i < size; i++) b[i] = (byte) (name.hashCode() + i);
        Files.write(tmp.newFile(name).toPath(), b);
    }

    /** Waits for the download to finish, then taps 安装 in the prompt. */
    private static void installFromPrompt() throws InterruptedException {
        // Waits until the latest dialog is the one titled 下载完成; any earlier dialog does not
        // satisfy the check.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "下载完成".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));

        Finger.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // Idling runs the work that the button tap posts, so the install intent has been started
        // before the caller asks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File downloaded(String prefix) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "CarGlass");
        // Returns the first file whose name has the prefix and ends in .apk, and fails the test
        // with an AssertionError if none does.
        for (File f : dir.listFiles()) if (f.getName().startsWith(prefix) && f.getName().endsWith(".apk")) return f;
        throw new AssertionError("nothing downloaded for " + prefix);
    }

    private static byte[] bytes(File f) throws Exception { return Files.readAllBytes(f.toPath()); }

    /**
     * Up to 500 rounds of 20 ms, about 10 s, idling the main looper each round so that posted
     * callbacks run; the final assert fails the test if the condition never holds.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** All texts under v, joined. */
    private static String text(View v) {
        // Buttons and EditTexts are TextViews too, so their text counts and is returned whole.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /**
     * Searches depth first and returns the first view whose whole text equals the label, or null.
     */
    private static View find(View v, String label) {
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Returns the first EditText found depth first, or null if the tree has none.
     */
    private static View findEdit(View v) {
        if (v instanceof EditText) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findEdit(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }
}
