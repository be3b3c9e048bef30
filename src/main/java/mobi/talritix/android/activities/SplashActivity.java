/*
 * Shows a splash screen for a delay taken from resources, then opens MainActivity and finishes.
 * onCreate posts message 0 with that delay to the inner Handler, which switches screens when it
 * arrives; onDestroy removes the pending message so a destroyed splash never launches the next
 * screen.
 */
package mobi.talritix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import mobi.talritix.android.R;

public class SplashActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.splash_activity);

        Message m = new Message();
        m.what = 0;

        handler.sendMessageDelayed(m, getResources().getInteger(R.integer.splash_time));

    }

    @Override
    protected void onDestroy() {
        // A splash left by Back or recreated by a configuration change opens nothing itself.
        handler.removeMessages(0);
        super.onDestroy();
    }

    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Only message 0, posted by onCreate, triggers the switch; finishing drops the splash
            // from the back stack so Back does not return to it.
            if (msg.what == 0) {
                openMainActivity();
                finish();
            }
            super.handleMessage(msg);
        }

    };

    private void openMainActivity() {

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);

    }

}
