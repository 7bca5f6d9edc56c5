/*
 * Holds the shared constants the activity, broadcast receiver, foreground service and widget
 * provider use to reach one another: concrete component classes for explicit intents, action
 * strings, intent extra keys, notification channels and ids, alarm timing and the slot limit.
 * Several actions exist in both a plain form and a _BROAD form; the widget provider sends only the
 * _BROAD forms and handles the _PROVIDER forms.
 */
package com.Sellerix.LRM;

import com.misanix.echovmsmobile.BroadcastReceiverOEM;
import com.misanix.echovmsmobile.ForegroundServiceOEM;
import com.misanix.echovmsmobile.PreviewWidgetProviderOEM;

public class ServiceConstantsOEM {
    /**
     * Component classes used as explicit targets; e.g. the reset broadcast targets
     * OEM_PREVIEW_WIDGET_PROVIDER and widget clicks open OEM_ACTIVITY.
     */
    public static final Class OEM_ACTIVITY = LRMActivity.class;
    public static final Class OEM_BROADCAST_RECEIVER = BroadcastReceiverOEM.class;
    public static final Class OEM_FOREGROUND_SERVICE = ForegroundServiceOEM.class;
    public static final Class OEM_PREVIEW_WIDGET_PROVIDER = PreviewWidgetProviderOEM.class;
    public static final String FOREGROUND_NOTIFICATION_CHANNEL = "com.misanix.echovmsmobile.FOREGROUNDNOTIFICATIONCHANNEL";
    public static final String APP_NOTIFICATION_CHANNEL = "com.misanix.echovmsmobile.APPNOTIFICATIONCHANNEL";
    /**
     * Distinct ids keep the foreground notification and event notifications from replacing each
     * other, since Android replaces a notification posted again under the same id.
     */
    public static final int FOREGROUND_NOTIFICATION_ID = 1;
    public static final int EVENT_NOTIFICATION_ID = 2;
    /**
     * 60 * 1000 ms is one minute.
     */
    public static final int REFRESH_TASKS_ALARM_INTERVAL_MS = 60 * 1000;
    public static final int FETCHERS_RETRY_INTERVAL = 60 * 1000;
    /**
     * Distinct request codes keep the PendingIntents of the two alarms apart.
     */
    public static final int REFRESH_ALARM_REQUEST_ID = 3;
    public static final int WIDGETS_ALARM_REQUEST_ID = 4;
    public static final String OAUTH2_SCHEME = "com.misanix.echovmsmobile";
    public static final String WIDGET_USER_AGENT_STRING = "EVOMobileClient-Widget-Sellerix$Android$1.2.3";
    public static final String START_FOREGROUND_SERVICE = "com.misanix.echovmsmobile.STARTFOREGROUNDSERVICE";
    public static final String STOP_FOREGROUND_SERVICE = "com.misanix.echovmsmobile.STOPFOREGROUNDSERVICE";
    public static final String REFRESH_SERVER_CFG = "com.misanix.echovmsmobile.REFRESHSERVERCFG";
    public static final String REFRESH_APP_CFG = "com.misanix.echovmsmobile.REFRESHAPPCFG";
    public static final String REFRESH_STRINGS = "com.misanix.echovmsmobile.REFRESHSTRINGS";
    public static final String REFRESH_WIDGET_CFG = "com.misanix.echovmsmobile.REFRESHWIDGETCFG";
    public static final String REFRESH_TASKS_ALARM = "com.misanix.echovmsmobile.REFRESHTASKSALARM";
    public static final String UPDATE_WIDGETS = "com.misanix.echovmsmobile.UPDATEWIDGETS";
    public static final String RESET_WIDGET = "com.misanix.echovmsmobile.RESETWIDGET";
    /**
     * Handled by the widget provider's onReceive: the reset action repaints one slot with the
     * not-ready state, and the draw action paints a preview.
     */
    public static final String RESET_WIDGET_PROVIDER = "com.misanix.echovmsmobile.RESETWIDGET_PROVIDER";
    public static final String DRAW_WIDGET_PROVIDER = "com.misanix.echovmsmobile.DRAWWIDGET_PROVIDER";
    /**
     * Extra keys of the draw broadcast; all of them except server and camera must be present for
     * the provider to draw.
     */
    public static final String INTENT_EXTRA_WIDGET_TITLE = "com.misanix.echovmsmobile.Preview.Title";
    public static final String INTENT_EXTRA_WIDGET_TIME = "com.misanix.echovmsmobile.Preview.Time";
    public static final String INTENT_EXTRA_WIDGET_WIDTH = "com.misanix.echovmsmobile.Preview.Width";
    public static final String INTENT_EXTRA_WIDGET_HEIGHT = "com.misanix.echovmsmobile.Preview.Height";
    public static final String INTENT_EXTRA_WIDGET_BUFFER = "com.misanix.echovmsmobile.Preview.Buffer";
    public static final String INTENT_EXTRA_WIDGET_CLEAR = "com.misanix.echovmsmobile.Preview.Clear";
    public static final String INTENT_EXTRA_WIDGET_ERROR = "com.misanix.echovmsmobile.Preview.Error";
    public static final String INTENT_EXTRA_WIDGET_WIDGET = "com.misanix.echovmsmobile.Preview.Widget";
    public static final String START_FOREGROUND_SERVICE_BROAD = "com.misanix.echovmsmobile.STARTFOREGROUNDSERVICE_BROAD";
    public static final String STOP_FOREGROUND_SERVICE_BROAD = "com.misanix.echovmsmobile.STOPFOREGROUNDSERVICE_BROAD";
    public static final String REFRESH_SERVER_CFG_BROAD = "com.misanix.echovmsmobile.REFRESHSERVERCFG_BROAD";
    public static final String REFRESH_APP_CFG_BROAD = "com.misanix.echovmsmobile.REFRESHAPPCFG_BROAD";
    public static final String REFRESH_STRINGS_BROAD = "com.misanix.echovmsmobile.REFRESHSTRINGS_BROAD";
    public static final String REFRESH_WIDGET_CFG_BROAD = "com.misanix.echovmsmobile.REFRESHWIDGETCFG_BROAD";
    public static final String REFRESH_TASKS_ALARM_BROAD = "com.misanix.echovmsmobile.REFRESHTASKSALARM_BROAD";
    public static final String UPDATE_WIDGETS_BROAD = "com.misanix.echovmsmobile.UPDATEWIDGETS_BROAD";
    public static final String RESET_WIDGET_BROAD = "com.misanix.echovmsmobile.RESETWIDGET_BROAD";
    /**
     * Slot number extra, read by both the reset and draw broadcasts.
     */
    public static final String INTENT_EXTRA_WIDGET_NUMBER = "com.misanix.echovmsmobile.Preview.Number";
    public static final String INTENT_EXTRA_WIDGET_SERVER = "com.misanix.echovmsmobile.Preview.Server";
    public static final String INTENT_EXTRA_WIDGET_CAMERA = "com.misanix.echovmsmobile.Preview.Camera";
    /**
     * Highest slot number; the provider deletes slot files only for slots 1 through 10.
     */
    public static final int MAX_WIDGET_SLOTS = 10;
}
