package com.tellavik.a1step;

import android.view.View;
import android.widget.PopupWindow;

class MaintenancePopupTask implements Runnable {

  final Launcher launcher;

  final PopupWindow popupWindow;

  final View view;


  MaintenancePopupTask(Launcher launcher2, PopupWindow popupWindow2, View view2) {
    this.launcher = launcher2;
    this.popupWindow = popupWindow2;
    this.view = view2;
  }

  @Override
  public void run() {
    this.launcher.runOnUiThread(new UiPopupTask(this));
  }
}
