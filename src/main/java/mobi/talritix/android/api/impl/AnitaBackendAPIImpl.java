/*
 * Fetches horoscope content from a backend and keeps the user's settings in step with
 * SharedPreferences and OneSignal tags. initialize stores the context, creates an in-memory
 * response cache, settles the language, applies the locale and sends the first tags, so it must
 * run before any other method. Each fetch method looks in the cache first. On a miss it builds a
 * JSON payload from the profile, timezone and app version, signs it as an HS512 JWT keyed by the
 * device ANDROID_ID joined with a native secret, and sends a Volley GET with the token in the
 * path. A reply counts only when its status is "ok" and it has a content field; good content goes
 * to the callback and then into the cache, and every other outcome ends in onError.
 */
package mobi.talritix.android.api.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.crashlytics.android.Crashlytics;
import com.onesignal.OneSignal;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.SignatureException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import mobi.talritix.android.R;
import mobi.talritix.android.activities.AnitaApplication;
import mobi.talritix.android.activities.MainActivity;
import mobi.talritix.android.api.AnitaBackendAPI;
import mobi.talritix.android.api.ApiCallback;
import mobi.talritix.android.api.model.Banner;
import mobi.talritix.android.api.model.UserProfile;
import mobi.talritix.android.api.model.ZodiacSign;
import mobi.talritix.android.locale.ErrorReporter;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AnitaBackendAPIImpl implements AnitaBackendAPI {

	static {
		// Runs once, when the class is loaded. getSecretKey is backed by this library, so if the
		// library cannot be loaded the class cannot be initialised and UnsatisfiedLinkError
		// reaches whoever first touches it.
		System.loadLibrary("jwt_encoder");
	}

	private boolean parseCacheEnabled;

	private Context context = null;
	private UserProfile userSettings = null;
	/**
	 * An LruCache without a sizeOf override counts each entry as one, so at most 53 strings are
	 * held. Keys carry a prefix per endpoint (DH, WSH, WLH, DP, b...). The cache lives only in
	 * memory, and initialize replaces it.
	 */
	private LruCache<String, String> responseCache = null;

	private HashMap<Integer, String> indexedStrings = new HashMap<Integer, String>();
	private int selectedIndex = -1;
	private String pendingValue = null;

	/**
	 * Set from the default zone's raw offset, so daylight saving is not included. Both values go
	 * into every request payload, and the offset also goes into the gmt tag.
	 */
	private String timezoneId;
	private float timezoneOffset;
	/**
	 * Becomes the package versionName once it can be read. If the package lookup throws
	 * NameNotFoundException, the field keeps "UNKNOWN" and that text is sent in tags and payloads.
	 */
	String appVersion = "UNKNOWN";

    /**
     * Sends the profile to OneSignal as one JSON tag object. A failure in OneSignal.sendTags is
     * only reported to Crashlytics, and a failure while reporting is swallowed, so no exception
     * from the send reaches initialize or refreshSettings.
     */
    private void sendOneSignalTags() {
        final String language  = "language_" + getUserSettings().getLanguage(context);
        final String sign      = "user_sign_" + getUserSettings().getSign(context).ordinal();
        final String gender    = "user_gender_" + getUserSettings().getGender(context).ordinal();

        List<String> oneSignalTags = new ArrayList<String>() {{
            add(language);
            add(sign);
            add(gender);
            if (getUserSettings().isInRelationship(context)) {
                add("user_inRelationship");
            }
            if (!getUserSettings().isNameSet(context)) {
                add("user_name_isNull");
            }
            if (getUserSettings().isSubscribed(context)) {
                add("weekly_subscription");
            }
        }};

        // On the first call, which comes from initialize, the timezone fields are still unset, so
        // they are computed here in time for the gmt tag. initialize computes them again right
        // after this method returns.
        if (timezoneId == null || timezoneOffset <= 0) {
            GregorianCalendar gc = new GregorianCalendar();
            TimeZone timeZone = gc.getTimeZone();
            int offset = timeZone.getRawOffset();
            long hours = TimeUnit.MILLISECONDS.toHours(offset);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(offset - TimeUnit.HOURS.toMillis(hours));

            // Example: a raw offset of -12600000 ms gives hours -3, because toHours truncates
            // toward zero. The remaining -1800000 ms gives minutes -30, so timezoneOffset is -3 +
            // (-0.5) = -3.5. A positive 19800000 ms gives 5 + 0.5 = 5.5.
            timezoneOffset = hours + ((float)minutes/60);
            timezoneId = timeZone.getID();
        }

        // This reads the versionName during the first call, which initialize makes before it reads
        // the version itself. If the lookup fails, the catch leaves appVersion as it was.
        if (appVersion == "UNKNOWN") {
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                appVersion = pInfo.versionName;
            }
            catch (PackageManager.NameNotFoundException e) {

            }
        }


        JSONObject tags = new JSONObject();
        boolean success = true;
        try {
            // Name, locale, gender, relationship and tz_id are sent as the literal text "null".
            // Only language, the sign ordinal, weekly_special (yes or no), gmt and app_version
            // carry real profile or device values.
            tags.put("name", "null");
            tags.put("language", getUserSettings().getLanguage(context));
            tags.put("locale", "null");
            tags.put("sign", getUserSettings().getSign(context).ordinal());
            tags.put("gender", "null");
            tags.put("relationship", "null");
            tags.put("weekly_special", (getUserSettings().isSubscribed(context) ? "yes" : "no"));
            tags.put("tz_id", "null");
            tags.put("gmt", timezoneOffset);
            tags.put("app_version", appVersion);
        } catch (JSONException e) {
            success = false;
        }
        // If a put threw JSONException, nothing is sent for this call at all. No partial tag
        // object goes out.
        if (success)
            try {
                OneSignal.sendTags(tags);
            } catch (Exception e) {
                try{
                    Crashlytics.log("OneSignal.sendTags failed");
                    Crashlytics.logException(e);
                } catch (Exception ignored) {
                }
            }
    }

	/**
	 * Copies each profile field into the default SharedPreferences only when the profile marks it
	 * as set and the stored value differs. Sign and gender are stored as their enum ordinal in
	 * text form, and language is stored as its code.
	 */
	private void syncPreferences() {

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		Resources res = context.getResources();
		// A missing preference reads as "", which differs from any non-empty profile name, so the
		// first sync writes the name. An unchanged name adds nothing to the editor.
		if (getUserSettings().isNameSet(context) && !sharedPrefs.getString(res.getString(R.string.settings_name_key), "").equals(getUserSettings().getName(context)))
			editor.putString(res.getString(R.string.settings_name_key), getUserSettings().getName(context));

		// Example: a profile sign with ordinal 3 is compared against the stored text "3". Only a
		// mismatch or a missing key rewrites the preference.
		if (getUserSettings().isSignSet(context) && !sharedPrefs.getString(res.getString(R.string.settings_sign_key), "").equals(String.valueOf(getUserSettings().getSign(context).ordinal())))
			editor.putString(res.getString(R.string.settings_sign_key), String.valueOf(getUserSettings().getSign(context).ordinal()));

		if (getUserSettings().isRelationshipSet(context) && sharedPrefs.getBoolean(res.getString(R.string.settings_relationship_key), false) != getUserSettings().isInRelationship(context))
			editor.putBoolean(res.getString(R.string.settings_relationship_key), getUserSettings().isInRelationship(context));

		if (getUserSettings().isGenderSet(context) && !sharedPrefs.getString(res.getString(R.string.settings_gender_key), "").equals(String.valueOf(getUserSettings().getGender(context).ordinal())))
			editor.putString(res.getString(R.string.settings_gender_key), String.valueOf(getUserSettings().getGender(context).ordinal()));

		if (getUserSettings().isLanguageSet(context) && !sharedPrefs.getString(res.getString(R.string.settings_language_key), "").equals(String.valueOf(getUserSettings().getLanguage(context))))
			editor.putString(res.getString(R.string.settings_language_key), getUserSettings().getLanguage(context));

        // These branches only log the two subscription flags. They change no state.
        if (getUserSettings().isSubscriptionSet(context))
            Log.d("HOROSCOPE_APP", "*****horoscopeapp***** isSubscriptionSet == true");
        else
            Log.d("HOROSCOPE_APP", "*****horoscopeapp***** isSubscriptionSet == false");
        if (getUserSettings().isSubscribed(context))
            Log.d("HOROSCOPE_APP", "*****horoscopeapp***** isSubscribed == true");
        else
            Log.d("HOROSCOPE_APP", "*****horoscopeapp***** isSubscribed == false");


        // The weekly special preference is a boolean that reads as false when absent. A subscribed
        // profile is therefore written on the first sync, and an unsubscribed one is written only
        // if the stored value was true.
        if (getUserSettings().isSubscriptionSet(context) && sharedPrefs.getBoolean(res.getString(R.string.settings_weekly_special_key), false) != getUserSettings().isSubscribed(context))
            editor.putBoolean(res.getString(R.string.settings_weekly_special_key), getUserSettings().isSubscribed(context));

		// commit writes synchronously. refreshSettings therefore sends tags and calls back only
		// after the preferences are stored.
		editor.commit();
	}

	/**
	 * Every day, week and year used in cache keys and payloads comes from this calendar, in the
	 * zone Java resolves for the ID "EST" with Monday as the first day of the week. The device
	 * zone is not used, so day changes and WEEK_OF_YEAR numbering follow that zone.
	 */
	private Calendar getEasternCalendar() {
		Calendar easternCalendar = Calendar.getInstance(TimeZone.getTimeZone("EST"));
		easternCalendar.setFirstDayOfWeek(Calendar.MONDAY);
		return easternCalendar;
	}

	/**
	 * The year that the calendar's WEEK_OF_YEAR belongs to. The last days of December can fall in
	 * week 1 and the first days of January in the last week of the year before.
	 */
	private int getWeekYear(Calendar calendar) {
		int week = calendar.get(Calendar.WEEK_OF_YEAR);
		int month = calendar.get(Calendar.MONTH);
		// Only two cases shift the year: a December day in week 1 gets YEAR plus one, and a
		// January day in week 51 or later gets YEAR minus one. Example: a January day in week 53
		// of the prior year reports YEAR minus one, while a January day in week 1 keeps YEAR.
		return calendar.get(Calendar.YEAR) + (month == Calendar.DECEMBER && week == 1 ? 1 : month == Calendar.JANUARY && week > 50 ? -1 : 0);
	}

	/**
	 * The backend's address: the api_base_url resource, unless the default SharedPreferences name
	 * another under api_base_url_key.
	 */
	private String getApiBaseUrl() {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				context.getString(R.string.api_base_url_key), context.getString(R.string.api_base_url));
	}

	/**
	 * The three sign-based fetches call this first. An unset sign therefore throws to the caller
	 * before any cache lookup, request or callback happens.
	 */
	private void requireZodiacSign() {
		if (getUserSettings().getSign(context) == ZodiacSign.UNSPECIFIED)
			throw new IllegalStateException("You must select a zodiac sign before getting the daily horoscope");
	}

	/**
	 * Creates the profile on first use and never replaces it afterwards. Every method reads
	 * settings through this getter, so none of them sees a null profile.
	 */
	@Override
	public UserProfile getUserSettings() {
		if (userSettings == null)
			userSettings = new UserProfile();

		return userSettings;
	}

	/**
	 * Later calls rely on this one: the fetch and sync methods dereference the context and
	 * responseCache, and both stay null until it runs.
	 */
	@Override
	public void initialize(Context context) {
		this.context = context;

		parseCacheEnabled = context.getResources().getBoolean(R.bool.parse_cache_enabled);

		// Each call makes a new cache, so entries from an earlier initialize are dropped and the
		// next fetch goes to the network.
		responseCache = new LruCache<String, String>(53);

		// The language falls back to US English when the device language is not in
		// settings_language_values. This must happen before ErrorReporter.applyUserLocale and
		// sendOneSignalTags, which both read the language.
		if (!getUserSettings().isLanguageSet(this.context)) {
			String appLocale = Locale.getDefault().getLanguage();
			List<String> items = new ArrayList<String>(Arrays.asList(this.context.getResources().getStringArray(R.array.settings_language_values)));
			if (!items.contains(appLocale)) {
				appLocale = Locale.US.getLanguage();
			}
			getUserSettings().setLanguage(this.context, appLocale);
		}

        // This runs after the language fallback above, so the locale applied and the language tag
        // sent next both use the settled language.
        ErrorReporter.applyUserLocale(this.context, getUserSettings());

        sendOneSignalTags();

        // Recomputes the offset and ID from the device's default zone with the same arithmetic as
        // sendOneSignalTags. The values the tags used are overwritten with values computed the
        // same way.
        GregorianCalendar gc = new GregorianCalendar();
        TimeZone timeZone = gc.getTimeZone();
        int offset = timeZone.getRawOffset();
        long hours = TimeUnit.MILLISECONDS.toHours(offset);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(offset - TimeUnit.HOURS.toMillis(hours));

        timezoneOffset = hours + ((float)minutes/60);
        timezoneId = timeZone.getID();

        // If the package cannot be found, appVersion keeps whatever value it had before.
        try {
            PackageInfo pInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            appVersion = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {

        }
    }

	/**
	 * Delegates to the two-argument form with force set to false.
	 */
	@Override
	public void refreshSettings(ApiCallback<UserProfile> callback) {
		refreshSettings(callback, false);
	}

	@Override
	public void refreshSettings(ApiCallback<UserProfile> callback, boolean force) {
		// Preferences are committed first, then the tags are sent, and the callback gets the
		// profile.
		syncPreferences();
        sendOneSignalTags();
        callback.onSuccess(getUserSettings());
	}

	/**
	 * Resolves with the day's horoscope text for the user's sign and language. It reads from the
	 * cache when that entry exists, and otherwise calls the daily_horoscope endpoint.
	 */
	@Override
	public void fetchDailyHoroscope(final ApiCallback<String> callback) {
		requireZodiacSign();
		final Calendar calendar = getEasternCalendar();
		// Example: on DAY_OF_YEAR 45, with sign ordinal 3 and language "en", the key ends
		// "_d45_s3_len". A new day, sign or language misses the cache.
		final String cacheKey = "DH_y" + calendar.get(Calendar.YEAR) + "_d" + calendar.get(Calendar.DAY_OF_YEAR) + "_s" + getUserSettings().getSign(context).ordinal() + "_l" + getUserSettings().getLanguage(context);

		// A hit calls onSuccess synchronously, before this method returns. A network result
		// arrives later through the Volley listeners.
		String response = responseCache.get(cacheKey);
		if (response != null) {
			//	Found in cache.
			callback.onSuccess(response);
			Log.d("HOROSCOPE_APP", "*****horoscopeapp***** Reading from Cache: " + response);
			return;
		}

        // ANDROID_ID is read through the content resolver of MainActivity.getInstance(), so that
        // instance must exist. The same ID goes into the signing key and the URL path.
        String uId = Settings.Secure.getString(MainActivity.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        // The key text is the Base64 of the UTF-8 bytes of the ID followed by the native secret.
        // The same text is handed to both the builder and the parser below, so the check uses the
        // key the token was signed with.
        String base64EncodedSecretKey = Base64.encodeToString((uId + getSecretKey()).getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);

        String uri = null;
        String sId = null;
        // The push token goes into the payload only when the profile has one set. Otherwise the
        // field is left out entirely.
        if (getUserSettings().isPushTokenSet(context))
            sId = getUserSettings().getPushToken(context);
        // The payload's JSON text becomes the JWT subject. If any put throws, jwt stays null and
        // the method ends in onError without sending a request.
        JSONObject payload = new JSONObject();
        String jwt = null;
        try {
            payload.put("language", getUserSettings().getLanguage(context));
            payload.put("sign", getUserSettings().getSign(context).ordinal());
            payload.put("day", calendar.get(Calendar.DAY_OF_YEAR));
            payload.put("year", calendar.get(Calendar.YEAR));
            if (sId != null)
                payload.put("push_token", sId);
            payload.put("timezone_offset", timezoneOffset);
            payload.put("timezone_name", timezoneId);
            payload.put("app_version", appVersion);
            jwt = payload.toString();
        } catch (JSONException e) {

        }


        // The token is parsed right after it is built, using the same key. Only a
        // SignatureException is caught here, and it routes to the "Failed to parse JWT" error.
        Boolean isValidJWT = false;
        String token = null;
        if (jwt != null) {

            Calendar c = getEasternCalendar();
            // Sets the expiry sixty seconds after now. The calendar's zone does not change the
            // instant that getTime returns.
            c.add(Calendar.SECOND, 60); // creating for 1 min time

            Date expirationDate = c.getTime();
            // HS512 signs the subject and expiration claims. compact() yields the three-part
            // dot-separated string placed in the URL.
            token = Jwts.builder().setSubject(jwt).setExpiration(expirationDate).signWith(SignatureAlgorithm.HS512, base64EncodedSecretKey).compact();
            try {
                Jwts.parser().setSigningKey(base64EncodedSecretKey).parseClaimsJws(token);
                isValidJWT = true;
            } catch(SignatureException e) {
                isValidJWT = false;
            }
        }
        if (jwt != null && isValidJWT) {
            RequestQueue queue = AnitaApplication.getInstance().getRequestQueue();
            // The path is the endpoint, then the token, then the device ID, then the platform
            // segment.
            uri = getApiBaseUrl() + "/get/v2/daily_horoscope/" + token +"/" + uId + "/android";
            // The logged URL shows a placeholder in place of the token.
            Log.d("HOROSCOPE_APP", "*****horoscopeapp***** url = " + uri.replace(token, "<token>"));
            JsonObjectRequest request = new JsonObjectRequest(uri, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // A missing status or content key becomes null and leads to the "Invalid
                        // Value" error. A JSONException instead takes the catch branch and gives
                        // the "Invalid Response" error.
                        String status = response.has("status") ? response.getString("status") : null;
                        String content = response.has("content") ? response.getString("content") : null;
                        if (status == null || !status.equals("ok") || content == null) {
                            // handle error or invalid response
                            callback.onError(new RuntimeException("Invalid Value from API Server"));
                            Log.d("HOROSCOPE_APP", "*****horoscopeapp***** Invalid Value from API Server");
                            return;
                        }
                        // onSuccess runs before the cache write. If the callback throws, the
                        // content is not cached.
                        callback.onSuccess(content);
                        responseCache.put(cacheKey, content);
                    } catch (JSONException e) {
                        // handle invalid response
                        callback.onError(new RuntimeException("Invalid Response from API Server"));
                        Log.d("HOROSCOPE_APP", "*****horoscopeapp***** Invalid Response from API Server");
                        return;
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.onError(new RuntimeException("API Server Failed"));
                    Log.d("HOROSCOPE_APP", "*****horoscopeapp***** API Server Failed");
                }
            });

            // Volley's DefaultRetryPolicy starts with a 25 s timeout and allows 4 retries. A
            // multiplier of 1.0 adds the current timeout to itself on each retry, giving 25, 50,
            // 100, 200 and 400 s over at most five attempts.
            request.setRetryPolicy(new DefaultRetryPolicy(25000, 4, 1.0f));
            queue.add(request);
        }
        else {
            callback.onError(new RuntimeException("Failed to parse JWT for API request"));
            Log.d("HOROSCOPE_APP", "*****horoscopeapp***** Failed to parse JWT for API request");
        }

	}

    /**
     * Serves a Banner from three cache entries: the image URL, the link URL and the fetch time,
     * each keyed by device ID and language. All three must exist and be under 15 minutes old;
     * otherwise the method signs a payload and calls the banner endpoint.
     */
    @Override
    public void fetchBanner(final ApiCallback<Banner> callback) {
        String uId = Settings.Secure.getString(MainActivity.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        String base64EncodedSecretKey;
        String token;

        String uri;
        String oldImageUrl;
        String oldUrl;
        String oldT;
        final String imageUrlKey = "bIMG_u" + uId + "_l" + getUserSettings().getLanguage(context);
        oldImageUrl = responseCache.get(imageUrlKey);
        final String urlKey = "bURL_u" + uId + "_l" + getUserSettings().getLanguage(context);
        oldUrl = responseCache.get(urlKey);
        final String timeKey = "bt_u" + uId + "_l" + getUserSettings().getLanguage(context);
        oldT = responseCache.get(timeKey);
        // tNow is taken before the request and stored as the fetch time when the reply succeeds.
        // Freshness therefore counts from when the request was made.
        final long tNow = System.currentTimeMillis();

        long t0 = 0;
        if (oldT != null)
            t0 = Long.valueOf(oldT);

        // Example: a stored time 600000 ms old (10 minutes) is under 900000 ms, so the cached
        // banner is returned with no request. At 1200000 ms both old URLs are cleared and the
        // branch below fetches again.
        if (oldImageUrl != null && oldUrl != null && tNow != 0 && oldT != null && (tNow - t0) < 15 * 60 * 1000) {
            Banner retVal = new Banner();
            retVal.setUrl(oldUrl);
            retVal.setImageUrl(oldImageUrl);
            callback.onSuccess(retVal);
        } else {
            oldImageUrl = null;
            oldUrl = null;
        }
        // Reached only when the cache was stale or incomplete. A hit leaves both old values
        // non-null and skips this branch.
        if (oldImageUrl == null || oldUrl == null) {
            base64EncodedSecretKey = Base64.encodeToString((uId + getSecretKey()).getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);

            Calendar calendar = getEasternCalendar();
            String sId = null;
            if (getUserSettings().isPushTokenSet(context))
                sId = getUserSettings().getPushToken(context);
            JSONObject payload = new JSONObject();
            String jwt = null;
            try {
                payload.put("language", getUserSettings().getLanguage(context));
                payload.put("sign", getUserSettings().getSign(context).ordinal());
                // The banner payload carries relationship as 1 or 0 and weekly_special as yes or
                // no. Unlike the daily payload, it has no day or year.
                payload.put("relationship", getUserSettings().isInRelationship(context) ? 1 : 0);
                if (getUserSettings().isSubscribed(context)) {
                    payload.put("weekly_special", "yes");
                } else {
                    payload.put("weekly_special", "no");
                }
                if (sId != null)
                    payload.put("push_token", sId);
                payload.put("timezone_offset", timezoneOffset);
                payload.put("timezone_name", timezoneId);
                payload.put("app_version", appVersion);
                jwt = payload.toString();
            } catch (JSONException e) {

            }

            Boolean isValidJWT = false;
            token = null;
            if (jwt != null) {

                Calendar c = getEasternCalendar();
                c.add(Calendar.SECOND, 60); // creating for 1 min time

                Date expirationDate = c.getTime();
                token = Jwts.builder().setSubject(jwt).setExpiration(expirationDate).signWith(SignatureAlgorithm.HS512, base64EncodedSecretKey).compact();
                try {
                    Jwts.parser().setSigningKey(base64EncodedSecretKey).parseClaimsJws(token);
                    isValidJWT = true;
                } catch (SignatureException e) {
                    isValidJWT = false;
                }
            }
            if (jwt != null && isValidJWT) {
                RequestQueue queue = AnitaApplication.getInstance().getRequestQueue();
                uri = getApiBaseUrl() + "/get/v2/banner/" + token + "/" + uId + "/android";
                Log.d("HOROSCOPE_APP", "*****horoscopeapp***** url = " + uri.replace(token, "<token>"));
                JsonObjectRequest request = new JsonObjectRequest(uri, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String status = response.has("status") ? response.getString("status") : null;
                            String content = response.has("content") ? response.getString("content") : null;
                            if (status == null || !status.equals("ok") || content == null) {
                                callback.onError(new RuntimeException("Invalid Value from API Server"));
                                return;
                            }
                            // content is itself JSON text holding url and imageUrl. If either
                            // field is missing, JSONException is thrown and the callback gets
                            // onError.
                            JSONObject jsonContent = (JSONObject) new JSONTokener(content).nextValue();

                            String url = jsonContent.getString("url");
                            String imageUrl = jsonContent.getString("imageUrl");
                            Banner banner = new Banner();
                            banner.setUrl(url);
                            banner.setImageUrl(imageUrl);
                            callback.onSuccess(banner);
                            // The three entries are written after onSuccess. The freshness check
                            // above needs all three, so if eviction drops any one of them, the
                            // next call fetches again.
                            responseCache.put(timeKey, String.valueOf(tNow));
                            responseCache.put(urlKey, url);
                            responseCache.put(imageUrlKey, imageUrl);
                        } catch (JSONException e) {

                            callback.onError(new RuntimeException("Invalid Response from API Server"));
                            return;
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError(new RuntimeException("API Server Failed"));
                    }
                });

                request.setRetryPolicy(new DefaultRetryPolicy(25000, 4, 1.0f));
                queue.add(request);
            } else {
                callback.onError(new RuntimeException("Failed to parse JWT for API request"));
            }
        }
    }

	/**
	 * Resolves with the weekly special text. The result is keyed by week-based year, WEEK_OF_YEAR,
	 * sign and language.
	 */
	@Override
	public void fetchWeeklySpecial(final ApiCallback<String> callback) {
		requireZodiacSign();
		final Calendar calendar = getEasternCalendar();
		// The week-based year is used in both the cache key and the payload, so the days of a week
		// that crosses New Year share one entry and one request year.
		final int weekYear = getWeekYear(calendar);
		// Example: week 1 reached on a December day of year Y gives weekYear Y+1. The key then
		// matches the one built on that week's January days, ending "_w1_s" plus the sign ordinal.
		final String cacheKey = "WSH_y" + weekYear + "_w" + calendar.get(Calendar.WEEK_OF_YEAR) + "_s" + getUserSettings().getSign(context).ordinal() + "_l" + getUserSettings().getLanguage(context);

		String cached = responseCache.get(cacheKey);
		if (cached != null) {
			//	Found in cache.
			callback.onSuccess(cached);
			return;
		}


        String uId = Settings.Secure.getString(MainActivity.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        String base64EncodedSecretKey = Base64.encodeToString((uId + getSecretKey()).getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);

        String uri = null;
        String sId = null;
        if (getUserSettings().isPushTokenSet(context))
            sId = getUserSettings().getPushToken(context);
        JSONObject payload = new JSONObject();
        String jwt = null;
        try {
            payload.put("language", getUserSettings().getLanguage(context));
            payload.put("sign", getUserSettings().getSign(context).ordinal());
            payload.put("week", calendar.get(Calendar.WEEK_OF_YEAR));
            payload.put("year", weekYear);
            if (sId != null)
                payload.put("push_token", sId);
            payload.put("timezone_offset", timezoneOffset);
            payload.put("timezone_name", timezoneId);
            payload.put("app_version", appVersion);
            jwt = payload.toString();
        } catch (JSONException e) {

        }

        Boolean isValidJWT = false;
        String token = null;
        if (jwt != null) {

            Calendar c = getEasternCalendar();
            c.add(Calendar.SECOND, 60); // creating for 1 min time

            Date expirationDate = c.getTime();
            token = Jwts.builder().setSubject(jwt).setExpiration(expirationDate).signWith(SignatureAlgorithm.HS512, base64EncodedSecretKey).compact();
            try {
                Jwts.parser().setSigningKey(base64EncodedSecretKey).parseClaimsJws(token);
                isValidJWT = true;
            } catch(SignatureException e) {
                isValidJWT = false;
            }
        }
        if (jwt != null && isValidJWT) {
            RequestQueue queue = AnitaApplication.getInstance().getRequestQueue();
            uri = getApiBaseUrl() + "/get/v2/weekly_special/" + token +"/" + uId + "/android";
            Log.d("HOROSCOPE_APP", "*****horoscopeapp***** url = " + uri.replace(token, "<token>"));
            JsonObjectRequest request = new JsonObjectRequest(uri, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        String status = response.has("status") ? response.getString("status") : null;
                        String content = response.has("content") ? response.getString("content") : null;
                        if (status == null || !status.equals("ok") || content == null) {
                            callback.onError(new RuntimeException("Invalid Value from API Server"));
                            return;
                        }

                        callback.onSuccess(content);
                        responseCache.put(cacheKey, content);
                    } catch (JSONException e) {
                        callback.onError(new RuntimeException("Invalid Response from API Server"));
                        return;
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.onError(new RuntimeException("API Server Failed"));
                }
            });

            request.setRetryPolicy(new DefaultRetryPolicy(25000, 4, 1.0f));
            queue.add(request);
        }
        else {
            callback.onError(new RuntimeException("Failed to parse JWT for API request"));
        }
    }

	/**
	 * Follows the same flow as the weekly special, with the relationship flag added to both key
	 * and payload. A change in relationship status reads or fetches a separate entry.
	 */
	@Override
	public void fetchWeeklyLoveHoroscope(final ApiCallback<String> callback) {

		requireZodiacSign();
		final Calendar calendar = getEasternCalendar();
		final int weekYear = getWeekYear(calendar);
		// Example: week 12, sign ordinal 4, in a relationship, language "en" gives a key ending
		// "_w12_s4_r1_len".
		final String cacheKey = "WLH_y" + weekYear + "_w" + calendar.get(Calendar.WEEK_OF_YEAR) + "_s" + getUserSettings().getSign(context).ordinal() +
				"_r" + (getUserSettings().isInRelationship(context) ? "1" : "0") + "_l" + getUserSettings().getLanguage(context);

		String cached = responseCache.get(cacheKey);
		if (cached != null) {
			//	Found in cache.
			callback.onSuccess(cached);
			return;
		}

        String uId = Settings.Secure.getString(MainActivity.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        String base64EncodedSecretKey = Base64.encodeToString((uId + getSecretKey()).getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);

        String uri = null;
        String sId = null;
        if (getUserSettings().isPushTokenSet(context))
            sId = getUserSettings().getPushToken(context);
        JSONObject payload = new JSONObject();
        String jwt = null;
        try {
            payload.put("language", getUserSettings().getLanguage(context));
            payload.put("sign", getUserSettings().getSign(context).ordinal());
            payload.put("week", calendar.get(Calendar.WEEK_OF_YEAR));
            payload.put("year", weekYear);
            payload.put("relationship", getUserSettings().isInRelationship(context) ? 1 : 0);
            if (sId != null)
                payload.put("push_token", sId);
            payload.put("timezone_offset", timezoneOffset);
            payload.put("timezone_name", timezoneId);
            payload.put("app_version", appVersion);
            jwt = payload.toString();
        } catch (JSONException e) {

        }

        Boolean isValidJWT = false;
        String token = null;
        if (jwt != null) {

            Calendar c = getEasternCalendar();
            c.add(Calendar.SECOND, 60); // creating for 1 min time

            Date expirationDate = c.getTime();
            token = Jwts.builder().setSubject(jwt).setExpiration(expirationDate).signWith(SignatureAlgorithm.HS512, base64EncodedSecretKey).compact();
            try {
                Jwts.parser().setSigningKey(base64EncodedSecretKey).parseClaimsJws(token);
                isValidJWT = true;
            } catch(SignatureException e) {
                isValidJWT = false;
            }
        }
        if (jwt != null && isValidJWT) {
            RequestQueue queue = AnitaApplication.getInstance().getRequestQueue();
            // Unlike the other fetches, this method does not log its URL.
            uri = getApiBaseUrl() + "/get/v2/weekly_love_horoscope/" + token +"/" + uId + "/android";
            JsonObjectRequest request = new JsonObjectRequest(uri, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        String status = response.has("status") ? response.getString("status") : null;
                        String content = response.has("content") ? response.getString("content") : null;
                        if (status == null || !status.equals("ok") || content == null) {
                            callback.onError(new RuntimeException("Invalid Value from API Server"));
                            return;
                        }

                        callback.onSuccess(content);
                        responseCache.put(cacheKey, content);
                    } catch (JSONException e) {
                        callback.onError(new RuntimeException("Invalid Response from API Server"));
                        return;
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.onError(new RuntimeException("API Server Failed"));
                }
            });

            request.setRetryPolicy(new DefaultRetryPolicy(25000, 4, 1.0f));
            queue.add(request);
        }
        else {
            callback.onError(new RuntimeException("Failed to parse JWT for API request"));
        }
    }

	/**
	 * The daily prediction is keyed only by device ID and language. It is served from the cache
	 * for up to one hour (3600000 ms), and its payload carries no sign or date.
	 */
	@Override
	public void fetchDailyPrediction(final ApiCallback<String> callback) {
		String uId = Settings.Secure.getString(MainActivity.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
		String base64EncodedSecretKey;
		String token;
        String uri;
        String oldValue;
		String oldT;
		final String valueKey = "DP_u" + uId + "_l" + getUserSettings().getLanguage(context);
		oldValue = responseCache.get(valueKey);
		final String timeKey = "DPt_u" + uId + "_l" + getUserSettings().getLanguage(context);
		oldT = responseCache.get(timeKey);
		final long tNow = System.currentTimeMillis();

		long t0 = 0;
		if (oldT != null)
			t0 = Long.valueOf(oldT);
        // A fresh hit calls onSuccess and leaves oldValue set, so the fetch below is skipped. A
        // stale or missing entry clears oldValue and sends the request.
        if (oldValue != null && tNow != 0 && oldT != null && (tNow - t0) < 60 * 60 * 1000) {
            callback.onSuccess(oldValue);
        } else {
            oldValue = null;
        }
		if (oldValue == null) {
            base64EncodedSecretKey = Base64.encodeToString((uId + getSecretKey()).getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);

            Calendar calendar = getEasternCalendar();
            String sId = null;
            if (getUserSettings().isPushTokenSet(context))
                sId = getUserSettings().getPushToken(context);
            JSONObject payload = new JSONObject();
            String jwt = null;
            try {
                payload.put("language", getUserSettings().getLanguage(context));
                if (sId != null)
                    payload.put("push_token", sId);
                payload.put("timezone_offset", timezoneOffset);
                payload.put("timezone_name", timezoneId);
                payload.put("app_version", appVersion);
                jwt = payload.toString();
            } catch (JSONException e) {

            }

            Boolean isValidJWT = false;
            token = null;
            if (jwt != null) {

                Calendar c = getEasternCalendar();
                c.add(Calendar.SECOND, 60); // creating for 1 min time

                Date expirationDate = c.getTime();
                token = Jwts.builder().setSubject(jwt).setExpiration(expirationDate).signWith(SignatureAlgorithm.HS512, base64EncodedSecretKey).compact();
                try {
                    Jwts.parser().setSigningKey(base64EncodedSecretKey).parseClaimsJws(token);
                    isValidJWT = true;
                } catch (SignatureException e) {
                    isValidJWT = false;
                }
            }
            if (jwt != null && isValidJWT) {
                RequestQueue queue = AnitaApplication.getInstance().getRequestQueue();
                uri = getApiBaseUrl() + "/get/v2/daily_prediction/" + token + "/" + uId + "/android";
                JsonObjectRequest request = new JsonObjectRequest(uri, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String status = response.has("status") ? response.getString("status") : null;
                            String content = response.has("content") ? response.getString("content") : null;
                            if (status == null || !status.equals("ok") || content == null) {
                                callback.onError(new RuntimeException("Invalid Value from API Server"));
                                return;
                            }

                            callback.onSuccess(content);
                            // The fetch time and the value are stored together. A later hit needs
                            // both, measured against the tNow taken before the request.
                            responseCache.put(timeKey, String.valueOf(tNow));
                            responseCache.put(valueKey, content);
                        } catch (JSONException e) {
                            callback.onError(new RuntimeException("Invalid Response from API Server"));
                            return;
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError(new RuntimeException("API Server Failed"));
                    }
                });

                request.setRetryPolicy(new DefaultRetryPolicy(25000, 4, 1.0f));
                queue.add(request);
            } else {
                callback.onError(new RuntimeException("Failed to parse JWT for API request"));
            }
        }
	}

	/**
	 * Flips the subscription flag in the profile. refreshSettings then copies it into the weekly
	 * special preference and sends it as the weekly_special tag before the callback gets the
	 * profile.
	 */
	@Override
	public void toggleSubscription(final ApiCallback<UserProfile> callback) {
		boolean subscribed = !getUserSettings().isSubscribed(context);
		getUserSettings().setSubscribed(context, subscribed);
		refreshSettings(callback);
	}

	/**
	 * Implemented in the jwt_encoder library loaded in the static block. Its result is appended to
	 * ANDROID_ID to form each request's signing key.
	 */
	public native String getSecretKey();
}
