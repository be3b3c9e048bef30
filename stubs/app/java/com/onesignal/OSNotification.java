/*
 * Stand-in for the OneSignal SDK's notification, of which the app reads the payload.
 */
package com.onesignal;

import org.json.JSONObject;

public class OSNotification {

    public OSNotificationPayload payload;

    public OSNotification(JSONObject additionalData) {
        payload = new OSNotificationPayload();
        payload.additionalData = additionalData;
    }
}
