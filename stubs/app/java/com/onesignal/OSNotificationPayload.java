/*
 * Stand-in for the OneSignal SDK's notification payload: the data sent with the notification.
 */
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {

    public JSONObject additionalData;
}
