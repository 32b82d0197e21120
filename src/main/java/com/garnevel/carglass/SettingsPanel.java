package com.garnevel.carglass;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garnevel.carglass.util.Prefs;
import com.garnevel.carglass.view.GlassSlider;
import com.garnevel.carglass.view.GlassSwitchView;
import com.jalbevo.link.ProjectionController;
import com.jalbevo.link.R;
import com.jalbevo.link.WirelessDebugPairActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 桌面设置页：左侧分区导航，右侧为选中分区的设置行，底部显示版本号。
 * 每一行读写 Prefs，改完发 PREFS_CHANGED 让桌面跟随。
 */
public class SettingsPanel extends FrameLayout {

    /** 单选列表的点选回调。 */
    public interface ChoiceSink { void onPicked(int index); }

    /** 设置页缩略图缓存（壁纸图库），内存告警时由 CarGlassApp 清空。 */
    private static final Map<String, Bitmap> sThumbCache = new LinkedHashMap<String, Bitmap>();

    private Activity mHost;
    private Runnable mOnClose;
    private LinearLayout mNav;
    private LinearLayout mBody;
    private TextView mStatus;
    private final List<String> mSectionNames = new ArrayList<String>();
    private final List<Runnable> mSections = new ArrayList<Runnable>();
    private int mCurrent = -1;
    private final float mDensity;

    public SettingsPanel(Context c) {
        super(c);
        mDensity = c.getResources().getDisplayMetrics().density;
    }

    public void setHost(Activity host) { mHost = host; }

    public void setOnClose(Runnable r) { mOnClose = r; }

    /** 填充布局并建立分区列表，默认打开第一个分区。 */
    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.activity_settings, this, true);
        mNav = (LinearLayout) findViewById(R.id.nav_body);
        mBody = (LinearLayout) findViewById(R.id.settings_body);
        mStatus = (TextView) findViewById(R.id.tv_status);
        findViewById(R.id.tv_icp).setVisibility(GONE);
        findViewById(R.id.tv_host).setVisibility(GONE);
        ((TextView) findViewById(R.id.tv_ver)).setText("版本 " + versionName());
        addSections();
        for (int i = 0; i < mSectionNames.size(); i++) {
            final int index = i;
            Button b = new Button(getContext());
            b.setText(mSectionNames.get(i));
            b.setOnClickListener(new OnClickListener() {
                public void onClick(View v) { showSection(index); }
            });
            mNav.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        if (!mSections.isEmpty()) showSection(0);
    }

    /** 各分区：名称 + 构建其设置行的方法（每个分区一个 build* 方法）。 */
    private void addSections() {
        section("手机投屏", new Runnable() { public void run() { buildPhone(); } });
    }

    private void section(String name, Runnable builder) {
        mSectionNames.add(name);
        mSections.add(builder);
    }

    /** 打开第 index 个分区：清空右侧并重建其设置行。 */
    public void showSection(int index) {
        mCurrent = index;
        mBody.removeAllViews();
        mSections.get(index).run();
        for (int i = 0; i < mNav.getChildCount(); i++) mNav.getChildAt(i).setSelected(i == index);
    }

    /** 分区名 → 打开该分区；找不到返回 false。 */
    public boolean showSection(String name) {
        int i = mSectionNames.indexOf(name);
        if (i >= 0) showSection(i);
        return i >= 0;
    }

    private void refresh() {
        if (mCurrent >= 0) showSection(mCurrent);
    }

    public boolean onKeyDown(int code, KeyEvent event) {
        if (code == KeyEvent.KEYCODE_BACK) {
            if (mOnClose != null) mOnClose.run();
            return true;
        }
        return false;
    }

    public void handleActivityResult(int req, int res, Intent data) {
    }

    public void onShow() {
        refresh();
    }

    public void onHide() {
    }

    public void release() {
        trimThumbCache();
    }

    public static void trimThumbCache() {
        synchronized (sThumbCache) {
            sThumbCache.clear();
        }
    }

    public void toast(String msg) {
        if (mStatus != null) mStatus.setText(msg);
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /** 告诉桌面重新读取设置。 */
    private void notifyDesktop() {
        getContext().sendBroadcast(new Intent(MainActivity.ACTION_PREFS_CHANGED).setPackage(getContext().getPackageName()));
    }

    /** 手机投屏：「手机应用」开关、手动手机地址（只取 IP，端口固定 5555）、无线调试配对。 */
    private void buildPhone() {
        final Context c = getContext();
        final ProjectionController pc = ProjectionController.get(c);
        title("手机投屏");
        switchRow("手机应用（在桌面打开手机上的应用）", Prefs.isPhoneAppOn(c), new GlassSwitchView.OnCheckedChangeListener() {
            public void onCheckedChanged(GlassSwitchView v, boolean on) { Prefs.setPhoneAppOn(c, on); }
        });
        inputRow("手机地址（IP，留空自动发现）", pc.getManualPhoneTarget(), "保存", new TextSink() {
            public void onText(String t) {
                pc.setManualPhoneTarget(t);
                toast(t.isEmpty() ? "已恢复自动发现手机" : "手机地址已保存：" + t);
            }
        });
        button(null, "无线调试配对", new OnClickListener() {
            public void onClick(View v) { c.startActivity(new Intent(c, WirelessDebugPairActivity.class)); }
        });
    }

    // ---- 行控件 ----

    private TextView title(String text) {
        TextView t = new TextView(getContext());
        t.setText(text);
        t.setTextColor(0xFFFFFFFF);
        t.setTextSize(18);
        t.setPadding(0, dp(12), 0, dp(6));
        mBody.addView(t);
        return t;
    }

    private Button button(LinearLayout parent, String text, OnClickListener l) {
        Button b = new Button(getContext());
        b.setText(text);
        b.setOnClickListener(l);
        (parent != null ? parent : mBody).addView(b);
        return b;
    }

    private LinearLayout row() {
        LinearLayout r = new LinearLayout(getContext());
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        mBody.addView(r);
        return r;
    }

    /** 一行：左侧文字，右侧开关；拨动即回调。 */
    private GlassSwitchView switchRow(String label, boolean on, GlassSwitchView.OnCheckedChangeListener l) {
        LinearLayout r = row();
        TextView t = new TextView(getContext());
        t.setText(label);
        t.setTextColor(0xFFFFFFFF);
        r.addView(t, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        GlassSwitchView sw = new GlassSwitchView(getContext());
        sw.setChecked(on, false);
        sw.setOnCheckedChangeListener(l);
        r.addView(sw);
        return sw;
    }

    /** 滑块行：松手时回调最终值。 */
    private GlassSlider sliderRow(String label, float min, float max, float value, final ValueSink sink) {
        GlassSlider s = new GlassSlider(getContext());
        s.setLabel(label);
        s.setRange(min, max);
        s.setValue(value);
        s.setOnValueChangeListener(new GlassSlider.OnValueChangeListener() {
            public void onValueChanged(GlassSlider slider, float v) { sink.onValue(v); }
            public void onPreviewValueChanged(GlassSlider slider, float v) { }
        });
        mBody.addView(s, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));
        return s;
    }

    private interface ValueSink { void onValue(float v); }

    /** 文本输入行：输入框 + 保存按钮，保存时回调文本。 */
    private EditText inputRow(String hint, String value, String action, final TextSink sink) {
        LinearLayout r = row();
        final EditText e = new EditText(getContext());
        e.setHint(hint);
        e.setSingleLine(true);
        e.setText(value);
        e.setTextColor(0xFFFFFFFF);
        r.addView(e, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        button(r, action, new OnClickListener() {
            public void onClick(View v) { sink.onText(e.getText().toString().trim()); }
        });
        return e;
    }

    private interface TextSink { void onText(String text); }

    private int dp(float v) { return Math.round(v * mDensity); }

    private String versionName() {
        try {
            return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "?";
        }
    }
}
