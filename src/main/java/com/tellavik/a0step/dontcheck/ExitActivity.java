package com.tellavik.a0step.dontcheck;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Closes the whole app: started over a cleared task, it finishes and removes that task.
 */
public class ExitActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishAndRemoveTask();
    }

    /** Clears the app's task through this activity and finishes the caller with the activities below it. */
    public static void exitApplication(Activity activity) {
        Intent intent = new Intent(activity, ExitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(intent);
        activity.finishAffinity();
    }
}
