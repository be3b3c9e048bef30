/*
 * Drives the main screen. On each resume it picks the type to show and passes it to the action bar
 * fragment: first an ACTIVITY_TYPE extra, then the static AnitaApplication.selectedHoroscopeType,
 * then the type kept from before. Menu choices arrive through onNavigationItemSelected, which
 * writes the greeting and starts one backend fetch; the answer lands only if that type is still
 * selected. Each resume also offers any content that AnitaApplication holds for sharing, and
 * fetches the banner again. selectedType and banner are shared between these paths and the
 * asynchronous callbacks.
 */
package mobi.talritix.android.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import mobi.talritix.android.R;
import mobi.talritix.android.api.AnitaBackendAPI;
import mobi.talritix.android.api.ApiCallback;
import mobi.talritix.android.api.ApiConfig;
import mobi.talritix.android.api.model.ActivityType;
import mobi.talritix.android.api.model.Banner;
import mobi.talritix.android.api.model.UserProfile;
import mobi.talritix.android.components.ComponentItem;
import mobi.talritix.android.fragments.ActionBarFragment;
import mobi.talritix.android.fragments.NavigationFragment;
import mobi.talritix.android.locale.ErrorReporter;

/**
 * The main screen: the action bar with its menu, the greeting and text of the selected type, and
 * the banner. It opens on the type that an intent's ACTIVITY_TYPE extra or an opened notification
 * names, else on the one shown before, else on the first entry.
 */
public class MainActivity extends FragmentActivity implements NavigationFragment.NavigationListener {

    /**
     * Set in every onCreate, so it holds the most recently created MainActivity, which other code
     * reaches through getInstance.
     */
    private static MainActivity instance;

    private ActionBarFragment actionBar;
    private TextView greetingView;
    private TextView contentView;
    private NetworkImageView bannerView;
    private ImageLoader imageLoader;
    /**
     * The screen whose text is wanted, null until a type is requested or chosen. Fetch callbacks
     * compare against it to drop answers for a screen the user has left.
     */
    private ActivityType selectedType;
    /**
     * The last banner that answered; the click listener ignores taps until it is set.
     */
    private Banner banner;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.main_activity);

        actionBar = (ActionBarFragment) getSupportFragmentManager().findFragmentById(R.id.main_actionbar);
        greetingView = (TextView) findViewById(R.id.main_greeting);
        contentView = (TextView) findViewById(R.id.main_content);
        bannerView = (NetworkImageView) findViewById(R.id.main_banner);

        // No bitmap cache: Volley's own disk cache keeps the image's bytes.
        imageLoader = new ImageLoader(AnitaApplication.getInstance().getRequestQueue(), new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return null;
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
            }
        });
        // Opens the banner's url in whatever handles ACTION_VIEW; a tap before the first banner
        // fetch succeeds does nothing.
        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (banner != null)
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(banner.getUrl())));
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent would keep returning the intent that first created the activity,
        // and onResume would miss a new ACTIVITY_TYPE extra.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        UserProfile profile = ApiConfig.getInstance().getUserProfile();
        actionBar.refreshWeeklySpecial();
        // The menu button animates while the profile reports an unseen weekly special; choosing
        // that screen turns it off.
        actionBar.setMenuAnimating(profile.hasNewWeeklySpecial());

        // A requested type is taken once.
        Intent intent = getIntent();
        if (intent.hasExtra("ACTIVITY_TYPE")) {
            // The extra is an ActivityType ordinal: 1 selects WEEkLY_LOVE_HOROSCOPE, and a value
            // outside 0 to 3 throws.
            selectedType = ActivityType.values()[intent.getIntExtra("ACTIVITY_TYPE", 0)];
            intent.removeExtra("ACTIVITY_TYPE");
        } else if (AnitaApplication.selectedHoroscopeType != null) {
            // The same ordinal rule holds for the type a notification left; clearing it keeps it
            // from overriding the user's later menu choices.
            selectedType = ActivityType.values()[AnitaApplication.selectedHoroscopeType];
            AnitaApplication.selectedHoroscopeType = null;
        }
        // With neither request, the type kept from the previous resume is selected again; on the
        // first resume that may still be null.
        actionBar.selectByType(selectedType);

        // Both run on every resume, so coming back from another activity refetches the banner and
        // offers any share content left since.
        shareRequestedContent();
        showBanner();
    }

    @Override
    public void onNavigationItemSelected(ComponentItem item) {
        UserProfile profile = ApiConfig.getInstance().getUserProfile();

        // Every fetch of a horoscope needs the sign, and so does every greeting.
        if (!profile.hasSign(this)) {
            startActivity(new Intent(this, SettingsActivity.class));
            return;
        }

        final ActivityType type = item.getActivityType();
        selectedType = type;
        if (type == ActivityType.WEEKLY_SPECIAL) {
            // Choosing the weekly special marks it seen in memory, so the badge refresh and the
            // stopped animation take effect at once.
            profile.setWeeklySpecialOpened(true);
            actionBar.refreshWeeklySpecial();
            actionBar.setMenuAnimating(false);
        }

        greetingView.setText(ErrorReporter.getGreeting(this, profile, type));
        // Clearing first keeps the old screen's text from sitting under the new greeting while the
        // fetch runs.
        contentView.setText(null);

        ApiCallback<String> callback = new ApiCallback<String>() {
            @Override
            public void onSuccess(String text) {
                // Example: choose DAILY_HOROSCOPE, then DAILY_PREDICTION before the first answer.
                // The horoscope answer then arrives with type != selectedType and is dropped.
                if (type == selectedType)
                    contentView.setText(text);
            }

            @Override
            public void onError(Throwable cause) {
                // A failure's message becomes the screen text, e.g. API Server Failed when the
                // backend cannot be reached.
                if (type == selectedType)
                    contentView.setText(cause.getMessage());
            }
        };

        AnitaBackendAPI api = ApiConfig.getInstance().getApi();
        switch (type) {
            case DAILY_HOROSCOPE:
                api.fetchDailyHoroscope(callback);
                break;
            case WEEkLY_LOVE_HOROSCOPE:
                api.fetchWeeklyLoveHoroscope(callback);
                break;
            case DAILY_PREDICTION:
                api.fetchDailyPrediction(callback);
                break;
            case WEEKLY_SPECIAL:
                api.fetchWeeklySpecial(callback);
                break;
        }
    }

    // The share button of an opened notification leaves the content to share in the application.
    private void shareRequestedContent() {
        StringBuilder text = new StringBuilder();
        for (String part : new String[]{AnitaApplication.shareQuote, AnitaApplication.shareDescription,
                AnitaApplication.shareContentUrl, AnitaApplication.shareImageUrl}) {
            // Present parts are joined with newlines in this order, and null parts are skipped: a
            // quote A and a content url B give A, a newline, then B.
            if (part != null)
                text.append(text.length() > 0 ? "\n" : "").append(part);
        }
        String title = AnitaApplication.shareTitle;
        if (title == null && text.length() == 0)
            return;

        // The statics are cleared before the chooser opens, so the next resume does not offer the
        // same content again.
        AnitaApplication.shareTitle = null;
        AnitaApplication.shareQuote = null;
        AnitaApplication.shareDescription = null;
        AnitaApplication.shareContentUrl = null;
        AnitaApplication.shareImageUrl = null;

        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, text.toString());
        startActivity(Intent.createChooser(send, title));
    }

    private void showBanner() {
        ApiConfig.getInstance().getApi().fetchBanner(new ApiCallback<Banner>() {
            @Override
            public void onSuccess(Banner obj) {
                banner = obj;
                // Each success replaces the banner that the tap listener uses, and loads its image
                // through the cache-less loader.
                bannerView.setImageUrl(obj.getImageUrl(), imageLoader);
            }

            // Without an answer the banner stays as it was.
            @Override
            public void onError(Throwable cause) {
            }
        });
    }
}
