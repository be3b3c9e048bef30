/*
 * Stand-in for the OneSignal push SDK, which no registry here serves. It keeps the opened handler
 * and the last tags sent, and delivers a tapped notification to the handler as the service does.
 */
package com.onesignal;

import android.content.Context;

import org.json.JSONObject;

public class OneSignal {

    public enum OSInFocusDisplayOption {
        None, InAppAlert, Notification
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    private static NotificationOpenedHandler openedHandler;
    private static JSONObject sentTags;

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static class Builder {

        private NotificationOpenedHandler handler;

        /**
         * Ignored here; OneSignal uses it to choose how a notification arriving while the app is
         * open is shown.
         */
        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            this.handler = handler;
            return this;
        }

        // The SDK's obfuscated names for two settings that the stand-in has no use for.
        public Builder a(boolean value) {
            return this;
        }

        public Builder b(boolean value) {
            return this;
        }

        public void init() {
            openedHandler = handler;
        }
    }

    /**
     * Only kept here, replacing earlier tags; OneSignal sends them to its servers.
     */
    public static void sendTags(JSONObject tags) {
        sentTags = tags;
    }

    public static JSONObject getSentTags() {
        return sentTags;
    }

    /**
     * A tap on a notification with this data, on one of its buttons when actionID is not null.
     */
    public static void openNotification(JSONObject additionalData, String actionID) {
        OSNotificationAction action = new OSNotificationAction(
                actionID == null ? OSNotificationAction.ActionType.Opened : OSNotificationAction.ActionType.ActionTaken,
                actionID);
        openedHandler.notificationOpened(new OSNotificationOpenResult(new OSNotification(additionalData), action));
    }
}
