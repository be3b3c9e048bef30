/*
 * Drives MainActivity and SplashActivity under Robolectric against the server from
 * TestSupport.Backend, and checks what the user sees: titles, greetings, fetched text, menu rows,
 * badge, banner and the settings redirect. Helpers start the activity through its full lifecycle,
 * read a TextView by id, open the action bar menu popup and wait for fetched text.
 */
package mobi.talritix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import mobi.talritix.android.activities.AnitaApplication;
import mobi.talritix.android.activities.MainActivity;
import mobi.talritix.android.activities.SettingsActivity;
import mobi.talritix.android.activities.SplashActivity;
import mobi.talritix.android.api.ApiConfig;
import mobi.talritix.android.api.model.ActivityType;
import mobi.talritix.android.api.model.UserProfile;
import mobi.talritix.android.locale.ErrorReporter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Rule
    public final TestSupport.Backend backend = new TestSupport.Backend();

    private final UserProfile profile = ApiConfig.getInstance().getUserProfile();

    private MainActivity startMain() {
        // setup runs create, start and resume, so onResume has already started the first fetch and
        // the banner request.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private ListView openMenu(MainActivity main) {
        main.findViewById(R.id.actionbar_menu_button).performClick();
        // The menu is the app's latest popup window, and its content view is the ListView of rows.
        return (ListView) shadowOf(TestSupport.app()).getLatestPopupWindow().getContentView();
    }

    private void awaitContent(MainActivity main) throws InterruptedException {
        // Content is cleared when a fetch starts, so non-empty text means an answer, success or
        // failure, has been shown.
        TestSupport.await(() -> text(main, R.id.main_content).length() > 0);
    }

    @Test
    public void splashOpensMainScreenOnDailyHoroscope() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Advancing by splash_time lets the splash's delayed start of the main screen run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                TestSupport.app().getResources().getInteger(R.integer.splash_time)));
        Intent next = shadowOf(TestSupport.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        awaitContent(main);
        assertEquals("Daily Horoscope", text(main, R.id.actionbar_title));
        // With no name stored, the greeting opens with the sign instead.
        assertEquals("Leo, this is what the stars hold for Leo.", text(main, R.id.main_greeting));
        assertTrue(text(main, R.id.main_content).startsWith("Daily horoscope for sign 4, day "));
    }

    @Test
    public void recreatedSplashOpensTheMainScreenOnce() {
        // recreate destroys and rebuilds the splash, yet only one start of the main screen may
        // follow.
        Robolectric.buildActivity(SplashActivity.class).setup().recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                TestSupport.app().getResources().getInteger(R.integer.splash_time)));
        assertNotNull(shadowOf(TestSupport.app()).getNextStartedActivity());
        assertNull(shadowOf(TestSupport.app()).getNextStartedActivity());
    }

    @Test
    public void menuRowsShowTheirScreenAndSettingsButtonOpensSettings() throws Exception {
        profile.setName(TestSupport.app(), "Ann");
        MainActivity main = startMain();
        awaitContent(main);

        ListView rows = openMenu(main);
        // Without the weekly special enabled the menu has three rows, and position 1 is the love
        // horoscope.
        assertEquals(3, rows.getAdapter().getCount());

        rows.performItemClick(null, 1, 1);
        awaitContent(main);
        assertEquals("Weekly Love Horoscope", text(main, R.id.actionbar_title));
        assertEquals("Ann, this is what the stars hold for Leo.", text(main, R.id.main_greeting));
        assertTrue(text(main, R.id.main_content).contains(", single (en)"));

        openMenu(main).performItemClick(null, 2, 2);
        awaitContent(main);
        // The prediction greeting has its own wording, chosen by type in
        // ErrorReporter.getGreeting.
        assertEquals("Ann, here is your prediction as Leo.", text(main, R.id.main_greeting));
        assertTrue(text(main, R.id.main_content).startsWith("Daily prediction for "));

        main.findViewById(R.id.actionbar_settings_button).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newWeeklySpecialShowsBadgeAndAnimatesUntilOpened() throws Exception {
        // The enabled flag is stored, but the new flag lives only in this profile object, so it
        // must be set on the instance MainActivity will read.
        profile.setWeeklySpecialEnabled(TestSupport.app(), true);
        profile.setHasNewWeeklySpecial(true);
        MainActivity main = startMain();
        View badge = main.findViewById(R.id.actionbar_notification_badge);
        AnimationDrawable animation = (AnimationDrawable) main.findViewById(R.id.actionbar_menu_button)
                .getBackground().getCurrent();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertTrue(animation.isRunning());

        ListView rows = openMenu(main);
        // Enabling adds a fourth row. The weekly special takes position 1, and its item id is the
        // enum ordinal 3.
        assertEquals(4, rows.getAdapter().getCount());
        assertEquals(ActivityType.WEEKLY_SPECIAL.ordinal(), rows.getAdapter().getItemId(1));
        rows.performItemClick(null, 1, 1);
        awaitContent(main);

        assertTrue(text(main, R.id.main_content).startsWith("Weekly special for sign 4"));
        // Opening it clears the in-memory flag, hides the badge and stops the menu animation.
        assertFalse(profile.hasNewWeeklySpecial());
        assertEquals(View.GONE, badge.getVisibility());
        assertFalse(animation.isRunning());
    }

    @Test
    public void bannerLoadsAndATapOpensItsUrl() throws Exception {
        MainActivity main = startMain();
        ImageView banner = (ImageView) main.findViewById(R.id.main_banner);
        // Before the banner answers the view holds no drawable, then an empty BitmapDrawable.
        TestSupport.await(() -> banner.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) banner.getDrawable()).getBitmap() != null);
        assertNotNull(((BitmapDrawable) banner.getDrawable()).getBitmap());

        // The tap uses the banner object that the fetch stored, so it opens the offer url, not the
        // image url.
        banner.performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(backend.server.getBaseUrl() + "/offer?language=en", view.getDataString());
    }

    @Test
    public void withoutSignSettingsOpenInsteadOfAFetch() throws Exception {
        // With no sign, the selection redirects to settings before any fetch, so the content stays
        // empty.
        ApiConfig.getInstance().getUserProfile().setSign(TestSupport.app(), -1);
        MainActivity main = startMain();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", text(main, R.id.main_content));
    }

    @Test
    public void failedFetchShowsItsMessage() throws Exception {
        // Stopping the server makes the first fetch fail, and its message becomes the content.
        backend.server.stop();
        MainActivity main = startMain();
        awaitContent(main);
        assertEquals("API Server Failed", text(main, R.id.main_content));
    }
}
