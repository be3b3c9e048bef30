/*
 * Checks push handling end to end under Robolectric. push() broadcasts a push intent with a JSON
 * payload to the app's own package, runs the main looper so the receiver can post, and returns
 * notification id 0. opened() pulls out the intent that notification would launch, and
 * shownTitle() starts MainActivity with that intent and waits for backend content before reading
 * the action bar title. OneSignal taps go straight to the registered handler through
 * OneSignal.openNotification.
 */
package mobi.talritix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.onesignal.OneSignal;

import mobi.talritix.android.activities.MainActivity;
import mobi.talritix.android.api.ApiConfig;
import mobi.talritix.android.api.model.ActivityType;
import mobi.talritix.android.api.model.UserProfile;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Rule
    public final TestSupport.Backend backend = new TestSupport.Backend();

    private final UserProfile profile = ApiConfig.getInstance().getUserProfile();
    private final NotificationManager notifications = (NotificationManager)
            TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);

    private Notification push(String data) {
        // Clearing first means a notification left by an earlier push can't be returned; the
        // action-less push in the second test reads null only because of this.
        notifications.cancelAll();
        TestSupport.app().sendBroadcast(new Intent("com.parse.push.intent.RECEIVE")
                .setPackage(TestSupport.app().getPackageName())
                .putExtra("com.parse.Data", data));
        // Robolectric delivers the broadcast on the main looper, so nothing is posted until that
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(notifications).getNotification(0);
    }

    private Intent opened(Notification notification) {
        // The last saved intent is the one a multi-intent PendingIntent brings to the front, so
        // the target screen is taken from there.
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    private String shownTitle(Intent intent) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TextView content = (TextView) main.findViewById(R.id.main_content);
        // TestSupport.await returns quietly after its deadline, so a backend that never answers
        // shows up as a wrong title, not as a timeout.
        TestSupport.await(() -> content.length() > 0);
        return ((TextView) main.findViewById(R.id.actionbar_title)).getText().toString();
    }

    @Test
    public void pushPostsANotificationThatOpensItsScreen() throws Exception {
        Notification notification = push("{\"message\":\"Love is near\",\"subject\":\"This week\",\"action\":\"weekly_love\"}");
        assertEquals("This week", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Love is near", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent intent = opened(notification);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The screen travels as the ActivityType ordinal under ACTIVITY_TYPE, so reordering that
        // enum changes this extra.
        assertEquals(ActivityType.WEEkLY_LOVE_HOROSCOPE.ordinal(), intent.getIntExtra("ACTIVITY_TYPE", -1));
        assertEquals("Weekly Love Horoscope", shownTitle(intent));
    }

    @Test
    public void pushWithoutSubjectTakesTheAppNameAndWithoutActionPostsNothing() {
        Notification notification = push("{\"message\":\"Stars align\",\"action\":\"daily_horoscope\"}");
        assertEquals("Horoscope", notification.extras.getString(Notification.EXTRA_TITLE));
        // A push with no action posts nothing, so push() gives null here.
        assertNull(push("{\"message\":\"Stars align\",\"subject\":\"Today\"}"));
    }

    @Test
    public void weeklySpecialPushCountsOnlyWhileEnabled() throws Exception {
        String special = "{\"message\":\"New special\",\"action\":\"weekly_special\"}";
        // While specials are disabled the push still posts, but it names no screen and leaves the
        // flag unset.
        assertFalse(opened(push(special)).hasExtra("ACTIVITY_TYPE"));
        assertFalse(profile.hasNewWeeklySpecial());

        profile.setWeeklySpecialEnabled(TestSupport.app(), true);
        Intent intent = opened(push(special));
        assertEquals(ActivityType.WEEKLY_SPECIAL.ordinal(), intent.getIntExtra("ACTIVITY_TYPE", -1));
        assertTrue(profile.hasNewWeeklySpecial());
        // A MainActivity built afterwards shows the count of new specials, 1, in its action bar
        // badge.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("1", ((TextView) main.findViewById(R.id.actionbar_notification_badge)).getText().toString());
    }

    @Test
    public void openedOneSignalNotificationPicksTheNextScreenOnce() throws Exception {
        // openNotification hands the payload to the handler stored by init(); a null button id
        // makes it a plain open.
        OneSignal.openNotification(new JSONObject().put("goto", "weekly_love"), null);
        // The goto screen is used by the next MainActivity only; the one after that falls back to
        // Daily Horoscope.
        assertEquals("Weekly Love Horoscope", shownTitle(new Intent()));
        assertEquals("Daily Horoscope", shownTitle(new Intent()));

        // A known button outranks the payload's goto.
        OneSignal.openNotification(new JSONObject().put("goto", "weekly_love"), "btn_daily_prediction");
        assertEquals("Daily Prediction", shownTitle(new Intent()));
    }

    @Test
    public void shareButtonStartsTheChooserOnce() throws Exception {
        OneSignal.openNotification(new JSONObject()
                .put("share_title", "My stars")
                .put("share_content_url", "https://example.org/leo"), "btn_share_content");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("My stars", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://example.org/leo", send.getStringExtra(Intent.EXTRA_TEXT));

        // Robolectric records started activities for the whole app, so asking main's shadow also
        // sees what this second activity starts; null means the share fires once.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
