/*
 * Listens for notifications from other apps and forwards the title, artist and source package of
 * ongoing ones to MusicEngine.feedFromNotification. Only ongoing notifications with a non-empty
 * title pass. The artist is taken from the text, then the sub text, then a " - " split of the
 * title. Removed notifications are ignored.
 */
package com.garnevel.carglass.engine;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * 通知监听 → 把其他应用常驻通知里的标题/歌手
 * 直接喂给 {@link MusicEngine#feedFromNotification(String,String,String)}。
 *
 * <p>需要用户在「设置-通知使用权」里允许本应用。
 */
@SuppressLint("NewApi")
public class MusicNotifyService extends NotificationListenerService {

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn == null) return;
        try {
            String pkg = sbn.getPackageName();
            // Notifications from this app are skipped so they are never fed back into the engine.
            if (pkg == null || pkg.equals(getPackageName())) return;
            Notification n = sbn.getNotification();
            if (n == null) return;
            // 只处理常驻（ongoing）通知
            if ((n.flags & Notification.FLAG_ONGOING_EVENT) == 0) return;
            Bundle extras = n.extras;
            if (extras == null) return;
            CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
            CharSequence text  = extras.getCharSequence(Notification.EXTRA_TEXT);
            CharSequence subText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
            if (title == null || title.length() == 0) return;
            String artist = "";
            if (text != null && text.length() > 0) artist = text.toString();
            else if (subText != null && subText.length() > 0) artist = subText.toString();
            // 没有 text/subText 时，尝试把 "歌名 - 歌手" 形式的标题拆开
            String tStr = title.toString();
            String aStr = artist;
            // Splitting at the last separator: "A - B - C" gives title "A - B" and artist "C".
            if (aStr.length() == 0 && tStr.contains(" - ")) {
                int idx = tStr.lastIndexOf(" - ");
                aStr = tStr.substring(idx + 3).trim();
                tStr = tStr.substring(0, idx).trim();
            }
            MusicEngine.feedFromNotification(tStr, aStr, pkg);
        } catch (Throwable t) { /* ignore */ }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }
}
