/*
 * Starts an activity for a result by posting to the UI thread, where an AppCenter START_ACTIVITY
 * event carries the intent and the OnResultActivity callback.
 */
package join.condi.audios;

import android.content.Intent;

public class ActivityHelper {
    public interface OnResultActivity {
        public void onActivityResult(Intent data);
    }

    public static void startActivityForResult(final Intent intent, final ActivityHelper.OnResultActivity onResultActivity) {
        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                AppCenter.getInstance().sendEvent(AppCenter.START_ACTIVITY, intent, onResultActivity);
            }
        });
    }
}
