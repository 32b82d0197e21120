/*
 * Orders phone apps by display name, ignoring case, so the picker lists them alphabetically.
 */
package com.garnevel.carglass;

import com.garnevel.carglass.task.PhoneAppList;

import java.util.Comparator;

// 按显示名排序
class NameComparator implements Comparator<PhoneAppList.PhoneApp> {
    public int compare(PhoneAppList.PhoneApp o1, PhoneAppList.PhoneApp o2) {
        return o1.displayName().compareToIgnoreCase(o2.displayName());
    }
}
