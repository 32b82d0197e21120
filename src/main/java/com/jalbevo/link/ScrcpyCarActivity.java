/*
 * Gates the launch of the overlay service behind two checks: device activation and the permission
 * to draw overlays. On create, an activated device goes straight to the launch path. Otherwise an
 * activation card is built in code, showing the device code and the LAN addresses, while
 * ActivationWebServer starts and a timer refreshes both values every 2 s. A code typed on the card
 * (checked by ActivationManager.tryActivate) or a web activation callback both stop the server and
 * enter launchOverlayOrRequestPermission. That method either starts the service and finishes, or
 * opens the system overlay settings page, whose return is handled in onActivityResult and
 * onResume.
 */
package com.jalbevo.link;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class ScrcpyCarActivity extends Activity {
    /**
     * Same value as Settings.ACTION_MANAGE_OVERLAY_PERMISSION; paired with a package: URI, the
     * settings page opens directly on this app's entry.
     */
    private static final String ACTION_MANAGE_OVERLAY_PERMISSION = "android.settings.action.MANAGE_OVERLAY_PERMISSION";
    /**
     * Lets onActivityResult recognise the return from the overlay settings page and ignore any
     * other result.
     */
    private static final int REQ_OVERLAY = 2001;

    private TextView deviceCodeText;
    private EditText codeInput;
    private TextView ipText;
    /**
     * Created with the activity on the main thread, so it uses the main looper and the posted
     * runnable may update views directly.
     */
    private final Handler uiRefreshHandler = new Handler();
    /**
     * Assigned only when the activation UI is built, so it stays null on the activated path;
     * onDestroy checks for that.
     */
    private Runnable uiRefreshRunnable;

    /**
     * Before API 23 the overlay permission is granted at install time, so no runtime check is
     * needed and the result is simply true.
     */
    private boolean canDrawOverlaysCompat() {
        if (Build.VERSION.SDK_INT < 23) return true;
        return AndroidCompat.canDrawOverlays(this);
    }

    /**
     * With the permission, the service starts and the activity closes at once. On API 23+ without
     * it, the settings page opens and the activity stays alive until onActivityResult finishes it.
     */
    private void launchOverlayOrRequestPermission() {
        if (canDrawOverlaysCompat()) {
            startOverlayService();
            finish();
        } else if (Build.VERSION.SDK_INT >= 23) {
            Intent intent = new Intent(ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQ_OVERLAY);
        } else {
            Toast.makeText(this, "当前系统不支持悬浮窗权限页", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashLogger.install(this);

        // On the activated path setContentView is never called; the activity only launches the
        // service or requests the permission.
        if (!ActivationManager.isActivated(this)) {
            showActivationUi();
        } else {
            launchOverlayOrRequestPermission();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Catches a resume where both conditions now hold, e.g. after activation and permission
        // were granted elsewhere: the service starts and the activity closes.
        if (ActivationManager.isActivated(this) && canDrawOverlaysCompat()) {
            startOverlayService();
            finish();
        }
    }

    /**
     * Nesting is ScrollView → full-screen LinearLayout → card. Besides building views, this starts
     * the web server and the refresh timer, so it must run only once per activity.
     */
    private void showActivationUi() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding((int) dp(20), (int) dp(48), (int) dp(20), (int) dp(48));
        layout.setBackgroundColor(Color.parseColor("#0f3460"));

        // 玻璃卡片
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(0xCCFFFFFF);
        cardBg.setStroke((int) dp(1.5f), 0xFFFFFFFF);
        cardBg.setCornerRadius(dp(18));

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding((int) dp(20), (int) dp(22), (int) dp(20), (int) dp(22));
        card.setBackground(cardBg);
        card.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // 标题
        TextView title = new TextView(this);
        title.setText("小雪Link 设备授权");
        title.setTextSize(20);
        title.setTextColor(0xFF10243A);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(null, android.graphics.Typeface.BOLD);

        // 说明
        TextView hint = new TextView(this);
        hint.setText("连接热点或 WiFi 后，可用浏览器打开下方地址激活；也可直接输入激活码");
        hint.setTextSize(13);
        hint.setTextColor(0xFF3A4A5A);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, (int) dp(6), 0, (int) dp(16));

        // 设备代码区
        TextView codeLabel = new TextView(this);
        codeLabel.setText("本机设备代码（填入注册机生成激活码）");
        codeLabel.setTextSize(12);
        codeLabel.setTextColor(0xFF3A4A5A);

        deviceCodeText = new TextView(this);
        // Initial values only; the refresh button and the 2 s timer later overwrite these same
        // TextViews.
        deviceCodeText.setText(getDeviceCodeDisplay());
        deviceCodeText.setTextSize(17);
        deviceCodeText.setTextColor(0xFF10243A);
        deviceCodeText.setTypeface(android.graphics.Typeface.MONOSPACE);
        deviceCodeText.setPadding((int) dp(10), (int) dp(10), (int) dp(10), (int) dp(10));
        deviceCodeText.setGravity(Gravity.CENTER);
        deviceCodeText.setBackground(makeGlassBg(0x1F000000, dp(10)));

        LinearLayout codeRow = new LinearLayout(this);
        codeRow.setOrientation(LinearLayout.HORIZONTAL);
        codeRow.setPadding(0, (int) dp(8), 0, 0);

        Button copyCodeBtn = makeButton("复制设备代码", 0x1F000000, 0xFF10243A);
        copyCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The text shown on screen is also the source for the copy, so any spaces in it
                // are removed first.
                String raw = deviceCodeText.getText().toString().replace(" ", "");
                // Placeholder messages, such as the fallback from getDeviceCodeDisplay, start with
                // one of these characters, so they are refused instead of being copied as a code.
                if (raw.startsWith("请") || raw.startsWith("无")) {
                    Toast.makeText(ScrcpyCarActivity.this, "无法获取设备代码", Toast.LENGTH_SHORT).show();
                    return;
                }
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // If the clipboard service is unavailable, nothing is copied and no toast appears.
                if (cm != null) {
                    cm.setPrimaryClip(ClipData.newPlainText("device", raw));
                    Toast.makeText(ScrcpyCarActivity.this, "已复制设备代码", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button refreshBtn = makeButton("刷新", 0x1F000000, 0xFF10243A);
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                deviceCodeText.setText(getDeviceCodeDisplay());
                ipText.setText(getIpDisplay());
                Toast.makeText(ScrcpyCarActivity.this, "已刷新", Toast.LENGTH_SHORT).show();
            }
        });

        // Zero width with equal weight 1 splits the row evenly between the two buttons.
        codeRow.addView(refreshBtn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        codeRow.addView(copyCodeBtn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        // IP 地址区
        TextView ipLabel = new TextView(this);
        ipLabel.setText("浏览器连接地址（手机/电脑同网打开）");
        ipLabel.setTextSize(12);
        ipLabel.setTextColor(0xFF3A4A5A);
        ipLabel.setPadding(0, (int) dp(14), 0, (int) dp(6));

        ipText = new TextView(this);
        ipText.setText(getIpDisplay());
        ipText.setTextSize(15);
        ipText.setTextColor(0xFF10243A);
        ipText.setTypeface(android.graphics.Typeface.MONOSPACE);
        ipText.setPadding((int) dp(10), (int) dp(10), (int) dp(10), (int) dp(10));
        ipText.setGravity(Gravity.CENTER);
        ipText.setBackground(makeGlassBg(0x1F000000, dp(10)));

        // 激活码说明
        TextView codeHint = new TextView(this);
        codeHint.setText("激活码（也可在浏览器页输入）");
        codeHint.setTextSize(12);
        codeHint.setTextColor(0xFF3A4A5A);
        codeHint.setPadding(0, (int) dp(14), 0, (int) dp(6));

        codeInput = new EditText(this);
        codeInput.setHint("XXXX-XXXX-XXXX-XXXX");
        codeInput.setTextColor(0xFF10243A);
        codeInput.setHintTextColor(0x803A4A5A);
        codeInput.setSingleLine(true);
        codeInput.setTextSize(16);
        codeInput.setPadding((int) dp(10), (int) dp(10), (int) dp(10), (int) dp(10));
        codeInput.setBackground(makeGlassBg(0x1F000000, dp(10)));

        Button activateBtn = makeButton("激活并启动", 0xCC128CFF, 0xFFFFFFFF);
        activateBtn.setTypeface(null, android.graphics.Typeface.BOLD);
        activateBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { attemptActivate(); }
        });

        card.addView(title);
        card.addView(hint);
        card.addView(codeLabel);
        card.addView(deviceCodeText);
        card.addView(codeRow);
        card.addView(ipLabel);
        card.addView(ipText);
        card.addView(codeHint);
        card.addView(codeInput);
        card.addView(activateBtn);

        layout.addView(card);

        ScrollView scrollView = new ScrollView(this);
        // Stretches the content to at least the screen height, so the dark background covers the
        // whole screen even when the card is short.
        scrollView.setFillViewport(true);
        scrollView.addView(layout, new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT));

        setContentView(scrollView);

        // 启动 Web 激活服务
        ActivationWebServer.start(this, new ActivationWebServer.OnActivationListener() {
            @Override public void onActivated() {
                ActivationWebServer.stop();
                launchOverlayOrRequestPermission();
            }
        });

        // 每 2 秒刷新一次 IP 与设备代码
        uiRefreshRunnable = new Runnable() {
            @Override public void run() {
                if (ipText != null && deviceCodeText != null) {
                    ipText.setText(getIpDisplay());
                    deviceCodeText.setText(getDeviceCodeDisplay());
                }
                uiRefreshHandler.postDelayed(this, 2000);
            }
        };
        uiRefreshHandler.postDelayed(uiRefreshRunnable, 2000);
    }

    private String getDeviceCodeDisplay() {
        // A null ID is replaced with a message, which the copy handler then recognises by its
        // first character.
        String id = ActivationManager.getDeviceId(this);
        return id == null ? "无法获取设备代码" : id;
    }

    /**
     * Returns the IPv4 addresses of interfaces that are up and not loopback, in enumeration order
     * and without duplicates. Any exception is swallowed, including the one from a null interface
     * enumeration, and the list gathered so far is returned, possibly empty.
     */
    private List<String> getIpAddresses() {
        List<String> result = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
            while (nifs.hasMoreElements()) {
                NetworkInterface nif = nifs.nextElement();
                if (nif.isLoopback() || !nif.isUp()) continue;
                Enumeration<InetAddress> addrs = nif.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (!(addr instanceof Inet4Address)) continue;
                    String ip = addr.getHostAddress();
                    // Also drops 127.x addresses on interfaces that are not flagged as loopback.
                    if (ip == null || ip.startsWith("127.")) continue;
                    if (!result.contains(ip)) result.add(ip);
                }
            }
        } catch (Exception ignored) {}
        return result;
    }

    private String getIpDisplay() {
        List<String> ips = getIpAddresses();
        if (ips.isEmpty()) {
            return "（未连接网络，可用车机手动输入激活码）";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ips.size(); i++) {
            if (i > 0) sb.append("  /  ");
            sb.append("http://").append(ips.get(i)).append(":8080");
        }
        return sb.toString();
    }

    private void attemptActivate() {
        // Trimming removes stray whitespace, e.g. from a paste. All other validation, including an
        // empty code, is left to ActivationManager.
        String code = codeInput.getText().toString().trim();
        ActivationManager.ActivateResult result = ActivationManager.tryActivate(this, code);
        if (result.ok) {
            Toast.makeText(this, "激活成功，正在启动…", Toast.LENGTH_SHORT).show();
            // The server stops before launching, since the launch may finish the activity at once.
            // onDestroy calls stop again afterwards.
            ActivationWebServer.stop();
            launchOverlayOrRequestPermission();
        } else {
            // The reason from ActivationManager is shown unchanged, with the long duration so it
            // can be read.
            Toast.makeText(this, result.message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * setBackground replaces the platform's default button drawable with a flat rounded shape with
     * 12 dp corners.
     */
    private Button makeButton(String text, int bgColor, int textColor) {
        Button btn = new Button(this);
        btn.setText(text);
        btn.setTextColor(textColor);
        btn.setTextSize(15);

        GradientDrawable bg = makeGlassBg(bgColor, dp(12));
        btn.setBackground(bg);
        btn.setPadding((int) dp(10), (int) dp(12), (int) dp(10), (int) dp(12));
        return btn;
    }

    /**
     * Fill colour and corner radius only, with no stroke, unlike the card background built in
     * showActivationUi.
     */
    private GradientDrawable makeGlassBg(int color, float cornerRadius) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(cornerRadius);
        return bg;
    }

    /**
     * Converts dp to pixels by multiplying by the display density. At density 2.0, dp(1.5f) gives
     * 3 px and dp(18) gives 36 px; callers cast with (int), which truncates.
     */
    private float dp(float value) {
        float density = getResources().getDisplayMetrics().density;
        return value * density;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the callback ends the self-reposting loop, so it cannot keep updating views of
        // a destroyed activity.
        if (uiRefreshRunnable != null) {
            uiRefreshHandler.removeCallbacks(uiRefreshRunnable);
        }
        // Called on every destroy, including when the activated path never started the server.
        ActivationWebServer.stop();
    }

    /**
     * Uses an explicit intent to ScrcpyCarOverlayService carrying the START_OVERLAY action string.
     * Every successful launch path ends here.
     */
    private void startOverlayService() {
        Intent svc = new Intent(this, ScrcpyCarOverlayService.class);
        svc.setAction("com.jalbevo.link.action.START_OVERLAY");
        startService(svc);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The activity closes after any return from the settings page, granted or not. After a
        // refusal, the user sees the toast and must open the app again to retry.
        if (requestCode == REQ_OVERLAY) {
            if (canDrawOverlaysCompat()) startOverlayService();
            else Toast.makeText(this, "未授予悬浮窗权限，无法投屏", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
