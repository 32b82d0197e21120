/*
 * Collects the installed apps with their labels and icons on a worker thread into the shared
 * option list, then posts an AppListShower to the panel's UI thread. The loader holds the list,
 * wait dialog and target field that the shower and both click listeners later reach through it.
 */
package com.garnevel.carglass;

import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.garnevel.carglass.task.PhoneAppList;

import java.util.List;

// 后台读取手机已安装应用及其图标，读完回主线程弹出选择器
class AppListLoader implements Runnable {
    final SettingsPanel panel;
    final List<PhoneAppList.PhoneApp> opts;
    final ProgressDialog wait;
    final EditText target;

    public AppListLoader(SettingsPanel panel, List<PhoneAppList.PhoneApp> opts, ProgressDialog wait,
                         EditText target) {
        this.panel = panel;
        this.opts = opts;
        this.wait = wait;
        this.target = target;
    }

    public void run() {
        try {
            PackageManager pm = panel.getContext().getPackageManager();
            // Flag 0 returns the basic ApplicationInfo of each installed package; label and icon
            // are fetched per entry.
            List<ApplicationInfo> apps = pm.getInstalledApplications(0);
            for (int i = 0; i < apps.size(); i++) {
                ApplicationInfo ai = apps.get(i);
                // Entries without a package name are skipped, since that name is what gets written
                // into the target field.
                if (ai == null || ai.packageName == null) continue;
                CharSequence label = pm.getApplicationLabel(ai);
                opts.add(PhoneAppList.PhoneApp.local(ai.packageName, label, panel.iconOf(pm, ai.packageName)));
            }
        } catch (Throwable t) {
            // 读失败：名单就当空，主线程会给出提示
        }
        // Posted outside the try, so the UI step runs even after a failure; a partly filled list
        // is shown as is.
        panel.post(new AppListShower(this));
    }
}
