/*
 * A single test, so that the Robolectric runner builds the app. The backend starts first and the
 * sign is stored; then the splash's delayed start is replayed by hand, and the started main screen
 * is waited on before printing.
 */
package mobi.talritix.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import mobi.talritix.android.activities.MainActivity;
import mobi.talritix.android.activities.SplashActivity;
import mobi.talritix.android.api.model.ZodiacSign;
import mobi.talritix.backend.BackendStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as a user would: the backend stand-in runs, the launcher
 * activity shows the splash, and what the main screen then shows is printed. Run it with
 * mvn -q test -Dtest=Launcher (the sign may be given as -Dsign=LEO).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        BackendStandIn backend = new BackendStandIn();
        TestSupport.pointBackendAt(backend.start());
        // valueOf throws for a name that is not a ZodiacSign constant.
        TestSupport.setSign(ZodiacSign.valueOf(System.getProperty("sign", "LEO")));
        try {
            Robolectric.buildActivity(SplashActivity.class).setup();
            int splashTime = TestSupport.app().getResources().getInteger(R.integer.splash_time);
            // Advancing the main looper by splash_time runs the splash's delayed start, so the
            // next started activity can be read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(splashTime));
            Intent next = shadowOf(TestSupport.app()).getNextStartedActivity();

            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            final TextView content = (TextView) main.findViewById(R.id.main_content);
            // Waits for the fetch answer, since the content stays empty until then.
            TestSupport.await(() -> content.length() > 0);

            System.out.println("Title:    " + ((TextView) main.findViewById(R.id.actionbar_title)).getText());
            System.out.println("Greeting: " + ((TextView) main.findViewById(R.id.main_greeting)).getText());
            System.out.println("Text:     " + content.getText());
        } finally {
            // Stopped even when a step throws.
            backend.stop();
        }
    }
}
