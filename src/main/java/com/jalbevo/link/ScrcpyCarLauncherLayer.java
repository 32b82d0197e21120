/*
 * Builds an overlay with a connection line above an auto-fit grid of app tiles, plus a centered
 * hint drawn over them. The apps list feeds the adapter and keeps only entries that have a package
 * name. A tapped tile hands its package to the listener. The hint appears whenever the list is
 * empty.
 */
package com.jalbevo.link;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 虚拟屏模式下的启动器浮层：手机应用的图标网格，点一个就把它投到虚拟屏上。
 * 顶部一行显示应用来源，列表为空时中间显示提示。
 */
final class ScrcpyCarLauncherLayer extends FrameLayout {

    interface LauncherListener {
        void onLaunchApp(String pkg);
    }

    private final LauncherListener listener;
    /**
     * Backing data for AppAdapter. Each position in the grid is the index into this list.
     */
    private final List<CarBridgeClient.AppEntry> apps = new ArrayList<CarBridgeClient.AppEntry>();
    private final TextView connectionView;
    private final TextView hintView;
    private final GridView grid;
    private final AppAdapter adapter = new AppAdapter();

    public ScrcpyCarLauncherLayer(Context context, LauncherListener listener) {
        super(context);
        this.listener = listener;
        setBackgroundColor(0xF0101820);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        connectionView = new TextView(context);
        connectionView.setTextColor(0x99FFFFFF);
        connectionView.setTextSize(12);
        connectionView.setPadding(dp(16), dp(10), dp(16), dp(4));
        connectionView.setVisibility(GONE);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        column.addView(connectionView, new LinearLayout.LayoutParams(-1, -2));

        grid = new GridView(context);
        // The column count follows the width, at 96 dp per column, and the stretch mode spreads
        // the leftover space across the columns.
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(dp(96));
        grid.setVerticalSpacing(dp(12));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setPadding(dp(12), dp(8), dp(12), dp(12));
        grid.setClipToPadding(false);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is checked against the current list, and the listener may be null.
                if (position >= 0 && position < apps.size() && ScrcpyCarLauncherLayer.this.listener != null) {
                    ScrcpyCarLauncherLayer.this.listener.onLaunchApp(apps.get(position).pkg);
                }
            }
        });
        // Height 0 with weight 1 gives the grid all the height left below the connection line.
        column.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1f));

        hintView = new TextView(context);
        hintView.setTextColor(0xCCFFFFFF);
        hintView.setTextSize(15);
        hintView.setGravity(Gravity.CENTER);
        hintView.setPadding(dp(24), dp(24), dp(24), dp(24));
        // Added to the frame rather than the column, so the hint sits centered over the grid. It
        // stays visible until setApps first keeps an entry.
        addView(hintView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public boolean hasApps() {
        return !apps.isEmpty();
    }

    /** null 或空列表清空网格，提示行随之显示。 */
    public void setApps(List<CarBridgeClient.AppEntry> list) {
        apps.clear();
        if (list != null) {
            for (CarBridgeClient.AppEntry e : list) {
                // Null entries and entries with no package are dropped, so every tile has a
                // package to launch.
                if (e != null && !TextUtils.isEmpty(e.pkg)) apps.add(e);
            }
        }
        adapter.notifyDataSetChanged();
        hintView.setVisibility(apps.isEmpty() ? VISIBLE : GONE);
    }

    public void setConnectionInfo(String info) {
        connectionView.setText(info == null ? "" : info);
        // TextUtils.isEmpty treats null as empty, so a null or empty text hides the line.
        connectionView.setVisibility(TextUtils.isEmpty(info) ? GONE : VISIBLE);
    }

    public void setStatusHint(String hint) {
        hintView.setText(hint == null ? "" : hint);
    }

    /** 网格没在顶部时，返回键先滚回第一屏；已在顶部则不处理。 */
    public boolean consumeBack() {
        // A hidden layer, or a grid already showing its first row, does not take the key, and the
        // caller handles back itself.
        if (getVisibility() != VISIBLE || grid.getFirstVisiblePosition() == 0) {
            return false;
        }
        grid.setSelection(0);
        return true;
    }

    private int dp(float v) {
        // Rounds to the nearest pixel. At density 2.0, 96 dp becomes 192 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private final class AppAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so it identifies a tile only within the current list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled tiles keep the layout built below. The code further down relies on the
            // ImageView at child 0 and the TextView at child 1.
            LinearLayout tile = (LinearLayout) convertView;
            if (tile == null) {
                tile = new LinearLayout(getContext());
                tile.setOrientation(LinearLayout.VERTICAL);
                tile.setGravity(Gravity.CENTER_HORIZONTAL);
                tile.setPadding(dp(4), dp(8), dp(4), dp(4));
                tile.addView(new ImageView(getContext()), new LinearLayout.LayoutParams(dp(56), dp(56)));
                TextView label = new TextView(getContext());
                label.setTextColor(0xFFFFFFFF);
                label.setTextSize(13);
                label.setGravity(Gravity.CENTER);
                label.setSingleLine(true);
                label.setEllipsize(TextUtils.TruncateAt.END);
                label.setPadding(0, dp(6), 0, 0);
                tile.addView(label, new LinearLayout.LayoutParams(-1, -2));
            }
            CarBridgeClient.AppEntry e = apps.get(position);
            ImageView icon = (ImageView) tile.getChildAt(0);
            if (e.icon != null) {
                icon.setImageBitmap(e.icon);
                // Clears any placeholder a recycled tile still carries.
                icon.setBackground(null);
            } else {
                // 没有图标的应用用圆角色块占位
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(0xFF2A3440);
                bg.setCornerRadius(dp(14));
                // Clears a bitmap a recycled tile still shows, so only the rounded placeholder is
                // drawn.
                icon.setImageDrawable(null);
                icon.setBackground(bg);
            }
            ((TextView) tile.getChildAt(1)).setText(TextUtils.isEmpty(e.label) ? e.pkg : e.label);
            return tile;
        }
    }
}
