/*
 * Builds a form in code, prefilled from the projection controller with saved settings as the
 * fallback, and on a button tap runs pairing on a worker thread before posting the outcome back to
 * the screen. onCreate must run first, because startPairing reads the input views and the button
 * that onCreate assigns to the fields. A successful pairing updates both the saved settings and
 * the controller with the debug endpoint; a failed one changes neither and only shows the output
 * text.
 */
package com.jalbevo.link;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 无线调试配对页：填手机「无线调试」里的 IP、调试端口、配对端口和六位配对码，
 * 用内置 adb 执行 {@code adb pair}；成功后记下已配对的调试端点，并交给 ProjectionController 走 TLS 连接。
 */
public class WirelessDebugPairActivity extends Activity {

    /**
     * Assigned once in onCreate and read by startPairing and its worker, so they are only valid
     * after the layout is built.
     */
    private EditText ipInput;
    private EditText wdbPortInput;
    private EditText pairingPortInput;
    private EditText codeInput;
    private TextView statusView;
    private Button pairButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrcpyWirelessSettings settings = new ScrcpyWirelessSettings(this);
        ProjectionController pc = ProjectionController.get(this);
        // Values the controller already knows take precedence; an empty IP or a port of zero or
        // less counts as unknown and falls back to the saved settings, e.g. a controller port of 0
        // with a saved 37123 prefills 37123.
        String ip = pc.getPhoneTargetIp();
        if (TextUtils.isEmpty(ip)) ip = settings.getWdbIp();
        int wdbPort = pc.getPhoneWirelessDebugPort() > 0 ? pc.getPhoneWirelessDebugPort() : settings.getWdbPort();
        int pairingPort = pc.getPhonePairingPort() > 0 ? pc.getPhonePairingPort() : settings.getPairingPort();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels so the padding looks the same on any screen; at density 2.0
        // this gives 40 px.
        int pad = Math.round(20 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("无线调试配对（手机：开发者选项 → 无线调试 → 使用配对码配对设备）");
        title.setTextSize(16);
        layout.addView(title);

        ipInput = field(layout, "手机 IP", ip, InputType.TYPE_CLASS_TEXT);
        // A port that is still unknown shows as an empty field rather than "0", so the hint stays
        // visible.
        wdbPortInput = field(layout, "无线调试端口（无线调试页上的 IP:端口）",
                wdbPort > 0 ? String.valueOf(wdbPort) : "", InputType.TYPE_CLASS_NUMBER);
        pairingPortInput = field(layout, "配对端口", pairingPort > 0 ? String.valueOf(pairingPort) : "",
                InputType.TYPE_CLASS_NUMBER);
        // The pairing code is never prefilled, because a new one must be typed in for each
        // pairing.
        codeInput = field(layout, "六位配对码", "", InputType.TYPE_CLASS_NUMBER);

        pairButton = new Button(this);
        pairButton.setText("配对");
        pairButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { startPairing(); }
        });
        layout.addView(pairButton);

        statusView = new TextView(this);
        statusView.setTextSize(14);
        layout.addView(statusView);
        setContentView(layout);
    }

    /**
     * Adds the field to the parent in call order, so the order of the field calls is the on-screen
     * order; a null value becomes empty text.
     */
    private EditText field(LinearLayout parent, String hint, String value, int inputType) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setSingleLine(true);
        e.setInputType(inputType);
        e.setText(value == null ? "" : value);
        parent.addView(e);
        return e;
    }

    private void startPairing() {
        final String ip = ipInput.getText().toString().trim();
        final int wdbPort = parsePort(wdbPortInput);
        final int pairingPort = parsePort(pairingPortInput);
        final String code = codeInput.getText().toString().trim();
        // parsePort maps empty, non-numeric and out-of-range input to 0, so this one check rejects
        // all of them before any thread starts.
        if (TextUtils.isEmpty(ip) || wdbPort <= 0 || pairingPort <= 0 || TextUtils.isEmpty(code)) {
            statusView.setText("请填写 IP、两个端口和配对码");
            return;
        }
        // Stays disabled until the posted UI runnable re-enables it, which happens on failure too
        // because every Throwable is caught, so a second pairing cannot overlap the first.
        pairButton.setEnabled(false);
        statusView.setText("正在配对 " + ip + ":" + pairingPort + " …");
        // adb pair blocks for up to 20 s, so it runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String out;
                boolean ok;
                try {
                    out = AdbCli.pair(WirelessDebugPairActivity.this, ip, pairingPort, code);
                    // Success is judged only by the text in the command output; null output counts
                    // as a failure.
                    ok = out != null && out.contains("Successfully paired");
                } catch (Throwable t) {
                    // The throwable's message may be null; detail turns that into an empty string
                    // for display.
                    out = t.getMessage();
                    ok = false;
                }
                LinkLog.stage(ok ? "无线调试配对成功" : "!! 无线调试配对失败", ip + ":" + pairingPort + " → " + out);
                if (ok) {
                    // Only the debug port is stored as the paired endpoint; the pairing port is
                    // passed to the controller but not saved.
                    new ScrcpyWirelessSettings(WirelessDebugPairActivity.this).setWdbPaired(ip, wdbPort);
                    ProjectionController.get(WirelessDebugPairActivity.this).pairingCompleted(ip, wdbPort, pairingPort);
                }
                // Copied into final locals so the anonymous UI runnable can capture them.
                final boolean success = ok;
                final String detail = out == null ? "" : out.trim();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pairButton.setEnabled(true);
                        statusView.setText(success ? "配对成功，正在通过无线调试连接 " + ip + ":" + wdbPort
                                : "配对失败：" + detail);
                    }
                });
            }
        }, "link-wdb-pair").start();
    }

    /**
     * For example "5555" gives 5555, "70000" gives 0 through the range check, and "" gives 0
     * through the caught NumberFormatException.
     */
    private static int parsePort(EditText e) {
        try {
            int p = Integer.parseInt(e.getText().toString().trim());
            return p > 0 && p <= 65535 ? p : 0;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
