/*
 * Static helpers that apply the user's language to app resources and look up localized strings and
 * drawables by resource name. applyUserLocale changes the process-wide default Locale and the
 * context's resources in place. getLocalizedString instead resolves through a separate
 * configuration context that uses only the profile language from ApiConfig. getGreeting and
 * getSignName build resource names from zodiac sign names and route them through
 * getLocalizedString.
 */
package mobi.talritix.android.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;

import com.crashlytics.android.Crashlytics;

import java.util.Locale;

import mobi.talritix.android.R;
import mobi.talritix.android.api.ApiConfig;
import mobi.talritix.android.api.model.ActivityType;
import mobi.talritix.android.api.model.UserProfile;
import mobi.talritix.android.api.model.ZodiacSign;

public class ErrorReporter
{

	public static Configuration applyUserLocale( Context ctx, UserProfile profile )
	{
		String language;
		String country;

		// Any exception while reading the language or country falls back to en/US, and a failure
		// inside the Crashlytics logging is swallowed so the fallback still applies.
		try
		{
			language = profile.getLanguage( ctx );
			country = Locale.getDefault().getCountry();
		}
		catch( Exception e )
		{
			try
			{
				Crashlytics.log( "Failed to get user language/country. Falling back to default en/US" );
				Crashlytics.logException( e );
			}
			catch( Exception e1 )
			{
			}
			language = "en";
			country = "US";
		}

		Locale locale = new Locale( language, country );
		// Changes the JVM default, so every later Locale.getDefault() call, including the country
		// read above, sees this locale.
		Locale.setDefault( locale );

		// Only the locale field is set on the new Configuration, which is also returned to the
		// caller.
		Configuration config = new Configuration();
		config.locale = locale;

		ctx.getResources().updateConfiguration( config, null );
		return config;
	}

	// Resolves a string resource by name in the user's chosen language.
	public static String getLocalizedString( Context ctx, String key )
	{
		UserProfile profile = ApiConfig.getInstance().getUserProfile();
		String packageName = ctx.getPackageName();
		// Looks the resource up by name, so an unknown key yields id 0.
		int resId = ctx.getResources().getIdentifier( key, "string",
				packageName );
		Configuration config = new Configuration(
				ctx.getResources().getConfiguration() );
		// Copies the current configuration and replaces only the locale, with a language and no
		// country; for example, "de" selects German strings regardless of region.
		config.setLocale( new Locale( profile.getLanguage( ctx ) ) );
		return ctx.createConfigurationContext( config ).getResources()
				.getString( resId );
	}

	public static String getGreeting( Context ctx, UserProfile profile,
			ActivityType type )
	{
		// The lowercased enum name picks the resource; for example, a constant LEO gives
		// horoscope_greeting_leo or prediction_greeting_leo.
		String sign = profile.getZodiacSign( ctx ).name().toLowerCase();

		if( type != ActivityType.DAILY_PREDICTION )
		{
			// Logged-in users are greeted by name and anonymous users by their localized sign
			// name, both formatted into the same sign-specific template.
			String name = profile.isLoggedIn( ctx ) ? profile.getName( ctx )
					: getSignName( ctx, profile.getSign( ctx ) );
			return String.format(
					getLocalizedString( ctx, "horoscope_greeting_" + sign ),
					name );
		}
		else
		{
			if( profile.isLoggedIn( ctx ) )
			{
				return String.format(
						getLocalizedString( ctx, "prediction_greeting_" + sign ),
						profile.getName( ctx ) );
			}
			else
			{
				// Uses ctx.getString, so this text follows ctx's resource locale rather than the
				// profile language used by getLocalizedString.
				return ctx.getString( R.string.prediction_greeting_anonymous );
			}
		}
	}

	public static String getSignName( Context ctx, ZodiacSign sign )
	{
		// The key is "sign_" plus the sign's lowercased toString().
		return getLocalizedString( ctx, "sign_" + sign.toString().toLowerCase() );
	}

	public static Drawable getLocalizedDrawable( Context ctx, String key )
	{
		String packageName = ctx.getPackageName();
		// Drawables are resolved by name in ctx's current configuration, without the language
		// override applied to strings.
		int resId = ctx.getResources().getIdentifier( key, "drawable",
				packageName );
		return ctx.getResources().getDrawable( resId );
	}

}
