/*
 * Shows the maintenance popup centred on its view, unless the launcher is already finishing.
 */
package com.tellavik.a1step;

import android.view.Gravity;

class UiPopupTask implements Runnable {
  final MaintenancePopupTask task;

  UiPopupTask(MaintenancePopupTask task) {
    this.task = task;
  }

  public void run() {
    if (!this.task.launcher.isFinishing()) {
      this.task.popupWindow.showAtLocation(this.task.view, Gravity.CENTER, 0, 0);
    }
  }
}
