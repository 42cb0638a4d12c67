/*
 * Captures the data URI of the intent that opened this activity, keeps it in static fields shared
 * by every instance, passes it once to a registered callback, and then relaunches the app's own
 * launch activity and finishes itself. To be notified, a caller must call setCallback before the
 * activity is created; otherwise it can read the stored URI later with getIntentUri.
 */
package jp.valrotra.seed;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class IntentInterceptActivity extends Activity {
    /**
     * Holds the last non-null URI; an intent without data leaves the earlier value unchanged.
     */
    private static String intentUri;
    private static IOnIntentReceive callbackHandler;
    /**
     * Gets the activity from msg.obj, starts the package's launch intent, then finishes the
     * activity so it does not stay in the back stack.
     */
    private static Handler startActivityHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Activity activity = (Activity)msg.obj;
            if (activity != null) {
                PackageManager pm = activity.getPackageManager();
                Intent intent = pm.getLaunchIntentForPackage(activity.getApplication().getPackageName());
                activity.startActivity(intent);
                activity.finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri != null) {
            intentUri = uri.toString();
        }
        if (callbackHandler != null) {
            callbackHandler.onIntentReceive(intentUri);
            // Cleared after use, so each registered callback fires at most once.
            callbackHandler = null;
        }
        Message msg = new Message();
        msg.obj = this;
        // The 10 ms delay makes the relaunch run after onCreate has returned.
        startActivityHandler.sendMessageDelayed(msg, 10);
    }

    static public String getIntentUri() {
        return intentUri;
    }

    static public void setCallback(IOnIntentReceive callback) {
        callbackHandler = callback;
    }

    /**
     * The empty body ignores the back button, so the user cannot leave before the relaunch.
     */
    @Override
    public void onBackPressed() {

    }
}
