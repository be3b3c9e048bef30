/*
 * Turns an incoming push broadcast into a system notification that opens MainActivity. The JSON
 * payload must carry message and action, while subject is optional and defaults to the app name.
 * The action is matched against resource strings to choose an ActivityType, whose ordinal travels
 * as the ACTIVITY_TYPE extra. A weekly special push also marks a new special in the settings. A
 * JSON error ends handling without a notification.
 */
package mobi.talritix.android.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import mobi.talritix.android.R;
import mobi.talritix.android.activities.MainActivity;
import mobi.talritix.android.api.model.ActivityType;
import mobi.talritix.android.api.ApiConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without this extra are ignored.
        if (intent.hasExtra("com.parse.Data")) {
            String sData = intent.getExtras().getString("com.parse.Data");

            JSONObject data = null;
            try {
                data = new JSONObject(sData);

                // A missing message or action makes getString throw JSONException, which is
                // swallowed below, so no notification appears.
                String message = data.getString("message");
                String title = data.has("subject") ? data.getString("subject") : context.getString(R.string.app_name);
                String action = data.getString("action");

                Intent fullscreenIntent = new Intent(context, MainActivity.class);
                // CLEAR_TOP together with SINGLE_TOP delivers the intent to an existing
                // MainActivity at the top instead of stacking another copy.
                fullscreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                ActivityType activityType;
                // The weekly special action counts only while the special is available; otherwise
                // it falls through the other comparisons and the intent carries no ACTIVITY_TYPE
                // extra.
                if (action != null && action.equals(context.getString(R.string.weekly_special_push_notification_action)) && ApiConfig.getInstance().getSettings().isWeeklySpecialAvailable(context)) {
                    // NavigationFragment.refreshWeeklySpecial reads this flag through
                    // hasNewWeeklySpecial to set the item state to 1.
                    ApiConfig.getInstance().getSettings().setHasNewWeeklySpecial(true);
                    activityType = ActivityType.WEEKLY_SPECIAL;
                    // The enum goes across as its ordinal int, so its meaning depends on the
                    // declaration order of ActivityType.
                    fullscreenIntent.putExtra("ACTIVITY_TYPE", activityType.ordinal());
                } else if (action != null && action.equals(context.getString(R.string.daily_horoscope_push_notification_action))) {
                    activityType = ActivityType.DAILY_HOROSCOPE;
                    fullscreenIntent.putExtra("ACTIVITY_TYPE", activityType.ordinal());
                } else if (action != null && action.equals(context.getString(R.string.weekly_love_horoscope_push_notification_action))) {
                    activityType = ActivityType.WEEkLY_LOVE_HOROSCOPE;
                    fullscreenIntent.putExtra("ACTIVITY_TYPE", activityType.ordinal());
                } else if (action != null && action.equals(context.getString(R.string.daily_prediction_push_notification_action))) {
                    activityType = ActivityType.DAILY_PREDICTION;
                    fullscreenIntent.putExtra("ACTIVITY_TYPE", activityType.ordinal());
                }

                TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
                // Adds the parent activities declared for MainActivity, so Back from the opened
                // screen follows that chain.
                taskStackBuilder.addParentStack(MainActivity.class);
                taskStackBuilder.addNextIntent(fullscreenIntent);

                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
                // its extras with this push's.
                PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setTicker(message)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL);
                // BigTextStyle shows the whole message when the notification is expanded.
                NotificationCompat.BigTextStyle notification = new NotificationCompat.BigTextStyle(builder).bigText(message);
                // With the fixed id 0, each new push replaces the previous notification instead of
                // adding another.
                notificationManager.notify(0, notification.build());
            } catch (JSONException ignored) {
            }
        }
    }
}
