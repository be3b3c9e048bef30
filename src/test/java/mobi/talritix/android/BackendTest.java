/*
 * Runs the backend client against the server that TestSupport.Backend provides, and checks its
 * texts, caching, failures and subscription toggling. Each test blocks on a callback through
 * result, which turns the asynchronous API into either a value or a Throwable. The client and
 * profile come from the ApiConfig singleton, so all tests in the process share them.
 */
package mobi.talritix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.preference.PreferenceManager;

import com.onesignal.OneSignal;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import mobi.talritix.android.activities.MainActivity;
import mobi.talritix.android.api.AnitaBackendAPI;
import mobi.talritix.android.api.ApiCallback;
import mobi.talritix.android.api.ApiConfig;
import mobi.talritix.android.api.model.Banner;
import mobi.talritix.android.api.model.UserProfile;
import mobi.talritix.android.api.model.ZodiacSign;
import mobi.talritix.backend.BackendStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    @Rule
    public final TestSupport.Backend backend = new TestSupport.Backend();

    private final AnitaBackendAPI api = ApiConfig.getInstance().getApi();
    private final UserProfile profile = ApiConfig.getInstance().getUserProfile();

    @Before
    public void setUp() {
        // The requests carry the device id that they read through the main screen.
        Robolectric.buildActivity(MainActivity.class).create();
    }

    /**
     * Returns the success value or the Throwable from the callback, and callers cast it to what
     * they expect. The wait ends only once the reference is non-null, so a null success value
     * would never count as an answer.
     */
    private <T> Object result(Consumer<ApiCallback<T>> call) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        call.accept(new ApiCallback<T>() {
            @Override
            public void onSuccess(T obj) {
                result.set(obj);
            }

            @Override
            public void onError(Throwable cause) {
                result.set(cause);
            }
        });
        TestSupport.await(() -> result.get() != null);
        return result.get();
    }

    @Test
    @Config(qualifiers = "de")
    public void startTakesTheDeviceLanguageAndSendsTags() throws Exception {
        // The de qualifier sets the device language. The start stored it in the profile and sent
        // it as a tag, together with the unsubscribed weekly_special value.
        assertEquals("de", profile.getLanguage(TestSupport.app()));
        JSONObject tags = OneSignal.getSentTags();
        assertEquals("de", tags.getString("language"));
        assertEquals("no", tags.getString("weekly_special"));
    }

    @Test
    @Config(qualifiers = "fr")
    public void startFallsBackToEnglishForAnotherLanguage() {
        // A device language of fr is stored as en, so not every language passes through unchanged.
        assertEquals("en", profile.getLanguage(TestSupport.app()));
    }

    @Test
    public void eachFetchAnswersWithTextComputedFromTheRequest() throws Exception {
        // The profile starts on LEO, ordinal 4, so its text names sign 4; ARIES then gives sign 0.
        String leo = (String) result(api::fetchDailyHoroscope);
        assertTrue(leo, leo.startsWith("Daily horoscope for sign 4, day "));
        TestSupport.setSign(ZodiacSign.ARIES);
        assertTrue(((String) result(api::fetchDailyHoroscope)).startsWith("Daily horoscope for sign 0, day "));

        String single = (String) result(api::fetchWeeklyLoveHoroscope);
        profile.setInRelationship(TestSupport.app(), true);
        // Only the relationship flag changes between the two requests, and the text follows it.
        String taken = (String) result(api::fetchWeeklyLoveHoroscope);
        assertTrue(single, single.contains(", single (en)"));
        assertTrue(taken, taken.contains(", in a relationship (en)"));

        assertTrue(((String) result(api::fetchWeeklySpecial)).startsWith("Weekly special for sign 0, week "));
        assertTrue(((String) result(api::fetchDailyPrediction)).startsWith("Daily prediction for "));

        Banner banner = (Banner) result(api::fetchBanner);
        // Banner urls are built from the server's base url, with the profile language in the offer
        // link.
        assertEquals(backend.server.getBaseUrl() + "/offer?language=en", banner.getUrl());
        assertEquals(backend.server.getBaseUrl() + "/banner.png", banner.getImageUrl());
    }

    @Test
    public void answersWithinTheCacheTimeComeWithoutARequest() throws Exception {
        String horoscope = (String) result(api::fetchDailyHoroscope);
        String prediction = (String) result(api::fetchDailyPrediction);
        Banner banner = (Banner) result(api::fetchBanner);
        // The requests made so far; the repeated fetches below must not add any.
        int requests = backend.server.getRequestCount();

        assertEquals(horoscope, result(api::fetchDailyHoroscope));
        assertEquals(prediction, result(api::fetchDailyPrediction));
        Banner cached = (Banner) result(api::fetchBanner);
        assertEquals(banner.getUrl(), cached.getUrl());
        assertEquals(banner.getImageUrl(), cached.getImageUrl());
        assertEquals(requests, backend.server.getRequestCount());

        // Another sign is another entry.
        TestSupport.setSign(ZodiacSign.PISCES);
        assertNotEquals(horoscope, result(api::fetchDailyHoroscope));
        // Only the horoscope for the new sign was fetched, so the count grows by exactly one.
        assertEquals(requests + 1, backend.server.getRequestCount());
    }

    @Test
    public void refusedTokenAndMissingSignFail() throws Exception {
        BackendStandIn refusing = new BackendStandIn("another-secret");
        // Points the client at a server built with another value, which refuses its requests, so
        // the API reports API Server Failed.
        TestSupport.pointBackendAt(refusing.start());
        try {
            assertEquals("API Server Failed", ((Throwable) result(api::fetchWeeklySpecial)).getMessage());
            assertTrue(refusing.getRequestCount() > 0);
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            refusing.stop();
        }

        // Storing -1 clears the sign; the call must throw before it ever uses the null callback.
        profile.setSign(TestSupport.app(), -1);
        try {
            api.fetchWeeklyLoveHoroscope(null);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void toggleSubscriptionFlipsItAndSyncs() throws Exception {
        // toggleSubscription answers with the very profile object it changed, and the flag reaches
        // both the default preferences and the OneSignal tags.
        assertSame(profile, result(api::toggleSubscription));
        assertTrue(profile.isSubscribed(TestSupport.app()));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(TestSupport.app())
                .getBoolean(TestSupport.app().getString(R.string.settings_weekly_special_key), false));
        assertEquals("yes", OneSignal.getSentTags().getString("weekly_special"));
    }
}
