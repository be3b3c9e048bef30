/*
 * Sets up the app under Robolectric and waits on it. pointBackendAt stores a base URL in the
 * default SharedPreferences under the api_base_url_key string. setSign stores a sign by ordinal in
 * the ApiConfig singleton's profile, and await polls a condition while advancing the main looper.
 * The Backend rule calls the first two in before(), so each test gets its own server and a Leo
 * profile.
 */
package mobi.talritix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import mobi.talritix.android.api.ApiConfig;
import mobi.talritix.android.api.model.ZodiacSign;
import mobi.talritix.backend.BackendStandIn;

import org.junit.rules.ExternalResource;

import org.robolectric.RuntimeEnvironment;

/**
 * What the tests and the Launcher share: pointing the app at the backend stand-in, a profile with
 * a sign, and waiting for Volley's answers on the main looper.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void pointBackendAt(String baseUrl) {
        // commit() writes before returning, so the URL is in place before any activity starts.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(app().getString(R.string.api_base_url_key), baseUrl).commit();
    }

    public static void setSign(ZodiacSign sign) {
        ApiConfig.getInstance().getUserProfile().setSign(app(), sign.ordinal());
    }

    /**
     * Returns quietly at the 10 second deadline, so callers must assert the result themselves.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Volley hands some answers on after a delay, so the clock moves too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /**
     * Runs the backend stand-in for one test, with the app pointed at it and the profile given a
     * sign. The new weekly special flag lives in memory only, so it is cleared afterwards.
     */
    public static class Backend extends ExternalResource {

        public final BackendStandIn server = new BackendStandIn();

        @Override
        protected void before() throws Throwable {
            // start() binds a free loopback port, so the URL differs per test and is written anew
            // each time.
            pointBackendAt(server.start());
            setSign(ZodiacSign.LEO);
        }

        @Override
        protected void after() {
            server.stop();
            ApiConfig.getInstance().getUserProfile().setHasNewWeeklySpecial(false);
        }
    }
}
