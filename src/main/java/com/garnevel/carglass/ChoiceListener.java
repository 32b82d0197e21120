/*
 * Writes the package name at the picked position into the loader's target field; out-of-range
 * positions are ignored.
 */
package com.garnevel.carglass;

// 单选列表的点选回调
class ChoiceListener implements SettingsPanel.ChoiceSink {
    final AppListShower shower;

    public ChoiceListener(AppListShower shower) {
        this.shower = shower;
    }

    public void onPicked(int i) {
        if (i >= 0 && i < shower.loader.opts.size()) {
            shower.loader.target.setText(shower.loader.opts.get(i).pkg);
        }
    }
}
