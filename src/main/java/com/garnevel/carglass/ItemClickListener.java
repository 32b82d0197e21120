/*
 * Handles a tap on a picker row: the view's tag holds the row's list index, whose package name
 * fills the target field, and the panel's picker dialog is then closed if it is showing.
 */
package com.garnevel.carglass;

import android.view.View;

// 单击：填入对应位置的包名并关闭选择框
class ItemClickListener implements View.OnClickListener {
    final AppListShower shower;

    public ItemClickListener(AppListShower shower) {
        this.shower = shower;
    }

    public void onClick(View v) {
        int i = (Integer) v.getTag();
        if (i >= 0 && i < shower.loader.opts.size()) {
            shower.loader.target.setText(shower.loader.opts.get(i).pkg);
        }
        SettingsPanel panel = shower.loader.panel;
        if (panel.mAppIconPickerDialog != null && panel.mAppIconPickerDialog.isShowing()) {
            panel.mAppIconPickerDialog.dismiss();
        }
    }
}
