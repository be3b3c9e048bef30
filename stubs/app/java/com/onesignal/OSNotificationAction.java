/*
 * Stand-in for the OneSignal SDK's action: a plain open, or a tap on the button actionID.
 */
package com.onesignal;

public class OSNotificationAction {

    public enum ActionType {
        Opened, ActionTaken
    }

    public ActionType type;
    public String actionID;

    public OSNotificationAction(ActionType type, String actionID) {
        this.type = type;
        this.actionID = actionID;
    }
}
