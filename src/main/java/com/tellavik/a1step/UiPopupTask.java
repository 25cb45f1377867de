package com.tellavik.a1step;

class UiPopupTask implements Runnable {
  final MaintenancePopupTask task;

  UiPopupTask(MaintenancePopupTask task) {
    this.task = task;
  }

  public void run() {
    if (!this.task.launcher.isFinishing()) {
      this.task.popupWindow.showAtLocation(this.task.view, 17, 0, 0);
    }
  }
}
