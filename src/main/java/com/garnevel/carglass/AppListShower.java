/*
 * Runs on the UI thread once loading ends: closes the wait dialog, then either toasts that the
 * list is empty or opens the icon picker.
 */
package com.garnevel.carglass;

import java.util.Collections;

// 列表就绪：在主线程排序后弹出选择器
class AppListShower implements Runnable {
    final AppListLoader loader;

    public AppListShower(AppListLoader loader) {
        this.loader = loader;
    }

    public void run() {
        try {
            loader.wait.dismiss();
        } catch (Throwable t) {
        }
        if (loader.opts.isEmpty()) {
            loader.panel.toast("读不到应用列表，请手动输入包名");
            return;
        }
        // Sorted before showing, so picker positions match the list indices both listeners read.
        Collections.sort(loader.opts, new NameComparator());
        loader.panel.showAppIconPicker("选择应用", loader.opts,
                new ItemClickListener(this),
                new ChoiceListener(this));
    }
}
