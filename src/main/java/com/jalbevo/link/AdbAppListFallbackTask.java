/*
 * A Runnable that makes one attempt to fetch the phone's app list over the tunneled ADB shell when
 * the bridge has not supplied one. After a 6s grace period it gives up if the owner session has
 * stopped, the bridge has already delivered apps, or the bridge is connected. Otherwise it runs a
 * launcher query and a third-party package listing in one shell, then parses the output with
 * ScrcpyCarSession.parsePackageList. A non-empty result goes to the owner's launcher callback.
 */
package com.jalbevo.link;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.List;

class AdbAppListFallbackTask implements Runnable {

  final ScrcpyCarSession owner;
  final ScrcpyServerConfig config;

  AdbAppListFallbackTask(ScrcpyCarSession owner, ScrcpyServerConfig config) {
    this.owner = owner;
    this.config = config;
  }

  @Override
  public void run() {
    // 先给桥 6s 交付应用列表
    SystemClock.sleep(6000);
    if (!owner.running) {
      return;
    }
    // 桥已交付真实应用列表，不用 ADB 结果覆盖
    if (owner.bridgeAppsReceived) {
      LinkLog.stage("ADB 兜底跳过", "桥已交付真实应用列表，无需劣化覆盖");
      return;
    }
    if (owner.bridgeClient.isConnected()) {
      return;
    }
    AdbShellSession channel = null;
    try {
      // 先查 LAUNCHER 入口，再列第三方包，两段输出之间以标记分隔
      String cmdLine = "cmd package query-activities --brief"
          + " -a android.intent.action.MAIN -c android.intent.category.LAUNCHER 2>/dev/null"
          + "; echo __XUE_CUT__"
          + "; pm list packages -3 2>/dev/null";
      channel = ScrcpyTunnelAdb.openShell(owner.context, config, cmdLine);

      // Only the output buffered within this fixed 1.5s is parsed, so a slow phone can yield a
      // partial or empty list; the re-check below covers a bridge list that arrived during the
      // wait.
      SystemClock.sleep(1500);
      if (owner.bridgeAppsReceived) {
        LinkLog.stage("ADB 兜底跳过", "桥已交付真实应用列表，无需劣化覆盖");
        return;
      }
      String early = channel.getEarlyOutput();
      List<CarBridgeClient.AppEntry> apps = ScrcpyCarSession.parsePackageList(early);
      if (!apps.isEmpty() && owner.launcherCallback != null) {
        LinkLog.stage("ADB 兜底应用列表", "共 " + apps.size() + " 个（手机端桥未连接）");
        // Set before the callback so appSourceLabel already reports the ADB source while the list
        // is being handled.
        owner.adbAppsDelivered = true;
        owner.launcherCallback.onAppList(apps);
      } else {
        LinkLog.stage("!! ADB 兜底应用列表为空", "pm list packages 无输出");
      }
    } catch (Throwable t) {
      Log.w("ScrcpyCarSession", "adb app list fallback failed", t);
      LinkLog.stage("!! ADB 兜底失败", LinkLog.describe(t));
    } finally {
      if (channel != null) {
        try {
          channel.close();
        } catch (IOException ignored) {
        }
      }
    }
  }
}
