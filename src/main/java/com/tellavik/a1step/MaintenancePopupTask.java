/*
 * Runnable posted by Launcher after a delay, which hands the popup, its content view and the
 * launcher to a UiPopupTask on the UI thread.
 */
package com.tellavik.a1step;

import android.view.View;
import android.widget.PopupWindow;

class MaintenancePopupTask implements Runnable {

  final Launcher launcher;

  final PopupWindow popupWindow;

  final View view;


  MaintenancePopupTask(Launcher launcher, PopupWindow popupWindow, View view) {
    this.launcher = launcher;
    this.popupWindow = popupWindow;
    this.view = view;
  }

  @Override
  public void run() {
    this.launcher.runOnUiThread(new UiPopupTask(this));
  }
}
