/*
 * Splash screen that asks the backend for version and maintenance status before sending the user
 * on. onCreate clears the dashboard preferences, shows the banner when the stored app_action is
 * "1", and calls checkForUpdates, which passes the installed version code to fetchVersionInfo. The
 * response is used to store app_action in orgDetails. It then leads to an update dialog, a
 * maintenance popup, or proceedToNextScreen, and parse and network failures also end in
 * proceedToNextScreen. That method holds the splash for three seconds and opens Login or Home
 * depending on whether teraSession holds a user id.
 */
package com.tellavik.a1step;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import app.network.json.JsonParser;

import com.tellavik.R;
import com.tellavik.a0step.dontcheck.ExitActivity;
import com.tellavik.a3step.Home;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Launcher extends AppCompatActivity {
  /**
   * Posts type and appid as form fields supplied by getParams and routes on the JSON reply;
   * currentVersion is the installed version code to compare against.
   */
  private void fetchVersionInfo(int currentVersion) {
    Log.e("Ddyayaya","::http://app-backend.example/api/version.php");
    Uri.Builder buildResponseURI = Uri.parse("http://app-backend.example/api/version.php").buildUpon();
    buildResponseURI.appendQueryParameter("type", "view");
    buildResponseURI.appendQueryParameter("appid", "YOUR_APP_ID");
    Log.e("ApiDetails", ":Response:" + buildResponseURI.toString());

    StringRequest strPost = new StringRequest(Request.Method.POST, "http://app-backend.example/api/version.php", new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        // A null body or the literal text "null" skips parsing and moves straight on.
        if (response != null && !response.equals("null")) {
          JsonParser jsonParser = new JsonParser(response);
          JSONObject json = jsonParser.parse();
          try {
            // Without an error key, or with any error value but "false", nothing is stored and the
            // launcher simply moves on.
            if (json.has("error")) {
              if (json.getString("error").equals("false")) {
                if (json.has("app_action")) {
                  String appAction = json.getString("app_action");
                  // Null-like values (null, "null", empty) are normalised to "0" so later readers
                  // see either a real flag or the default.
                  if (appAction == null || appAction.equalsIgnoreCase("null") || appAction.isEmpty()) {
                    appAction = "0";
                  }
                  SharedPreferences teraOrgDetails = getSharedPreferences("orgDetails", MODE_PRIVATE);
                  SharedPreferences.Editor prefEditor = teraOrgDetails.edit();
                  prefEditor.putString("app_action", appAction);
                  prefEditor.apply();

                  if (json.has("dev_action")) {
                    String devAction = json.getString("dev_action");
                    if (devAction.equalsIgnoreCase("0")) {
                      SharedPreferences teraDevDetails = getSharedPreferences("orgDetails", MODE_PRIVATE);
                      SharedPreferences.Editor devPrefEditor = teraDevDetails.edit();
                      devPrefEditor.putString("app_action", devAction);
                      devPrefEditor.apply();
                    }
                  }
                }
                // Applies the dev_action override even when the response carries no app_action: a
                // value of "0" overwrites whatever app_action was stored, any other value leaves
                // it.
                if (json.has("dev_action")) {
                  String devAction = json.getString("dev_action");
                  if (devAction.equalsIgnoreCase("0")) {
                    SharedPreferences teraOrgDetails = getSharedPreferences("orgDetails", MODE_PRIVATE);
                    SharedPreferences.Editor prefEditor = teraOrgDetails.edit();
                    prefEditor.putString("app_action", devAction);
                    prefEditor.apply();
                  }
                }
                // Type "1" compares versions: a higher server version, such as 12 against an
                // installed 10, shows the update dialog and returns without moving on; an equal or
                // lower one falls through to proceedToNextScreen.
                if (json.getString("type").trim().equals("1")) {
                  // versioning
                  int version = Integer.parseInt(json.getString("version"));
                  if (!String.valueOf(version).equals("") && version > currentVersion) {
                    showUpdateDialog(json.getString("content"), json.getString("mandatory"));
                    return;
                  }
                } else if (json.getString("type").trim().equals("2")) {
                  showMaintenancePopup(json.getString("m_start"), json.getString("m_end"), json.getString("m_content"));
                  return;
                }
              }
            }
            proceedToNextScreen();
          } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            proceedToNextScreen();
          }
        } else {
          proceedToNextScreen();
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        // On a network failure the user moves on and app_action is reset to "0", so later screens
        // hide the banner.
        proceedToNextScreen();
        SharedPreferences teraOrgDetails = getSharedPreferences("orgDetails", MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = teraOrgDetails.edit();
        prefEditor.putString("app_action", "0");
        prefEditor.apply();
      }
    }) {
      @Override
      protected Map<String, String> getParams() {
        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("type", "view");
        postParams.put("appid", "YOUR_APP_ID");

        return postParams;
      }
    };
    RequestQueue queue = Volley.newRequestQueue(this);
    queue.addRequestFinishedListener(finished -> queue.stop());
    queue.add(strPost);
  }

  /**
   * Converts a server timestamp to a month-name form with a 12-hour clock, so hour 14 shows as 02
   * with the PM marker; text that fails to parse is returned unchanged.
   */
  private String formatDate(String startDate) {
    // SimpleDateFormat without a locale uses the device default, so month names and the AM/PM
    // marker follow the device language.
    DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    DateFormat outputFormat = new SimpleDateFormat("MMMM dd, yyyy, hh:mm aa");

    Date date = null;
    try {
      date = inputFormat.parse(startDate);
    } catch (ParseException e) {
      e.printStackTrace();
    }

    return date != null ? outputFormat.format(date) : startDate;
  }

  /**
   * Starts the logo animation, then picks the target from the session: an empty saved uId means
   * Login, any other value means Home.
   */
  private void proceedToNextScreen() {
    ImageView ivLogo = findViewById(R.id.image);
    Animation splashAnim = AnimationUtils.loadAnimation(this,
        R.anim.splashtransition);
    ivLogo.startAnimation(splashAnim);

    SharedPreferences teraSession = getSharedPreferences("teraSession", MODE_PRIVATE);
    final Intent intent;
    if (teraSession.getString("uId", "").equals("")) {
      intent = new Intent(getBaseContext(), Login.class);
    } else {
      intent = new Intent(getBaseContext(), Home.class);
    }
    // A background thread holds the splash for 3000 ms; the finally block makes the switch happen
    // even if the sleep is interrupted, and finish removes the launcher from the back stack.
    Thread t = new Thread() {
      @Override
      public void run() {
        try {
          sleep(3000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        } finally {
          startActivity(intent);
          finish();
        }
      }
    };
    t.start();
  }

  /**
   * Reads the installed versionCode for the server comparison; if the package lookup throws, no
   * version request is sent.
   */
  private void checkForUpdates() {
    try {
      int versionCode = getPackageManager()
          .getPackageInfo(getPackageName(), 0).versionCode;
      fetchVersionInfo(versionCode);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
  }
  /**
   * Non-cancelable, so the user must pick a button. Update Now only opens this app's store page
   * and leaves the launcher where it is. Later exits the app when mandatory is "1" and otherwise
   * continues to the next screen.
   */
  public void showUpdateDialog(String versionContent, final String mandatory) {
    new AlertDialog.Builder(this)
        .setTitle("Update Available")
        .setMessage(versionContent)
        .setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // Open this app's Play Store page
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
          }
        })
        .setNegativeButton("Later", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // mandatory is compared exactly, so any value other than "1", including an empty
            // string, lets the user continue.
            if (mandatory.equals("1")) {
              ExitActivity.exitApplication(Launcher.this);
            } else {
              proceedToNextScreen();
            }
          }
        })
        .setCancelable(false)
        .show();
  }

  /**
   * Fills the maintenance layout with the formatted start and end times and the message, sizes it
   * full width and wraps its height, then schedules it to show. Because dismissing it exits the
   * app, it works as a stop screen.
   */
  public void showMaintenancePopup(String start, String end, String content) {
    PopupWindow popup = new PopupWindow(Launcher.this);
    final View layout = View.inflate(this, R.layout.maintenance_mode, null);
    popup.setContentView(layout);
    popup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
    popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    popup.setTouchable(true);
    // Focusable with outside touches disabled, so taps outside don't dismiss it and the popup
    // takes key input such as Back.
    popup.setFocusable(true);
    popup.setOutsideTouchable(false);
    // Context.getColor(int) exists only from API 23, so older devices keep the popup's default
    // background.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
      popup.setBackgroundDrawable(new ColorDrawable(getColor(R.color.transparent)));
    popup.setAnimationStyle(R.style.Animation);
    TextView startDateText = layout.findViewById(R.id.m_s_date);
    TextView endDateText = layout.findViewById(R.id.m_e_date);
    TextView contentText = layout.findViewById(R.id.m_content);
    startDateText.setText(formatDate(start));
    endDateText.setText(formatDate(end));
    contentText.setText(content);
    // Show the popup shortly after, once the window is ready
    new Handler().postDelayed(new MaintenancePopupTask(this, popup, layout), 100L);
    popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
      @Override
      public void onDismiss() {
        ExitActivity.exitApplication(Launcher.this);
      }
    });
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Fullscreen is set before setContentView so the splash layout is laid out without the status
    // bar.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

    setContentView(R.layout.view_launcher);
    getSupportActionBar().hide();

    // Dashboard preferences are wiped on every launch, so no cached dashboard data survives an app
    // restart.
    SharedPreferences sharedPreferences = getSharedPreferences("teraDashboard", MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.clear();
    editor.apply();

    ImageView ivBanner = findViewById(R.id.bimage);
    SharedPreferences teraOrgDetails = getSharedPreferences("orgDetails", MODE_PRIVATE);
    // The banner uses the app_action stored by an earlier run, because this run's version request
    // hasn't answered yet.
    String appAction = teraOrgDetails.getString("app_action", "0");
    if (appAction.equalsIgnoreCase("1"))
      ivBanner.setVisibility(View.VISIBLE);

    FrameLayout frmMain = findViewById(R.id.main_frame);

    Animation hyperspaceJump = AnimationUtils.loadAnimation(this
        , R.anim.hyperspace_jump);
    frmMain.startAnimation(hyperspaceJump);
    checkForUpdates();
  }
}
