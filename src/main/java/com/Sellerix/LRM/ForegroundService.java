/*
 * Runs the long-lived background work as an Android service that is started, never bound. Every
 * start goes through onStartCommand. It loads the wanted state, applies a start or stop action to
 * its master switch, then decides. If the service is wanted, it brings up strings, app config, the
 * notification channel, the foreground notification and the two worker services, and passes the
 * intent action to them as numbered messages. Otherwise it tears everything down and stops itself.
 * Two one-shot exact alarms come back through the OEM broadcast receiver and are re-armed on each
 * start while the service is wanted. Boolean fields record which resources exist, so repeated
 * starts do not redo them.
 */
package com.Sellerix.LRM;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

/**
 * Subclasses supply the icon resources; serviceIconId and largeIconId feed the foreground
 * notification.
 */
public abstract class ForegroundService extends Service {
	/**
	 * Shared by every instance. Each foreground notification takes the current value as its
	 * PendingIntent request code and then increments it, so successive notifications get distinct
	 * codes starting at 200000.
	 */
	private static int m_nextRequestCode = 200000;

	private WantedState m_wantedState = null;
	private ServiceStrings m_serviceStrings = null;
	private AppConfig m_appConfig = null;
	/**
	 * These four flags are set only after the matching create step returns without an exception,
	 * so a failed step is retried on the next start. The two alarm flags are also cleared when
	 * their alarm's action arrives.
	 */
	private boolean m_notificationChannelCreated = false;
	private boolean m_staticNotificationCreated = false;
	private boolean m_refreshTasksAlarmCreated = false;
	private boolean m_updateWidgetsAlarmCreated = false;
	private EventNotificationService m_eventNotificationService = null;
	private PreviewWidgetService m_previewWidgetService = null;
	
	public static void sendSimpleIntent_noThrow(Context context, String action) {
		sendSimpleIntent_noThrow(context, action, null);
	}
	/**
	 * On API 26 to 30 the service is started with startForegroundService, which obliges it to call
	 * startForeground soon after; on other levels startService is used. Extras, when given, are
	 * copied into the intent so forwarded broadcasts keep them.
	 */
	public static void sendSimpleIntent_noThrow(Context context, String action, Bundle extras) {
		try {
			Intent intent = new Intent(context, ServiceConstantsOEM.OEM_FOREGROUND_SERVICE);
			intent.setAction(action);
			if (extras != null) {
				intent.putExtras(extras);
			}
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)) { // Android API level 31 behaves differently
				context.startForegroundService(intent);
			} else {
				context.startService(intent);
			}
		} catch (Exception e) {
			Log.w("LRM Error", "ForegroundService.sendSimpleIntent_noThrow: " + e);
		}
	}
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound; it is only driven through start
		// intents.
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Create wanted state
		createWantedStateIfNeeded_noThrow();
		if (m_wantedState != null) {
			m_wantedState.detectServiceFlagFilesOf_noThrow(this);
		}

		if ((m_wantedState != null) && m_wantedState.serviceShouldBeStarted()) {
			createServiceStringsIfNeeded_noThrow();
			createAppConfigIfNeeded_noThrow();
			createNotificationChannelIfNeeded_noThrow();
			createStaticNotificationIfNeeded_noThrow();
			createRefreshTasksAlarmIfNeeded_noThrow();
			createUpdateWidgetsAlarmIfNeeded_noThrow();
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Stays START_NOT_STICKY unless the wanted state asks for the service, so a failure before
		// that check leaves the system free not to restart it.
		int returnValue = START_NOT_STICKY;
		try {
			boolean serviceWanted = false;
			
			createWantedStateIfNeeded_noThrow();
			// The start or stop action is applied to the master switch and saved before
			// serviceShouldBeStarted is asked, so the decision below sees this intent's switch
			// setting.
			preProcessIntent_noThrow(intent);
			if (m_wantedState != null) {
				m_wantedState.detectServiceFlagFilesOf_noThrow(this);
			}
			if ((m_wantedState != null) && m_wantedState.serviceShouldBeStarted()) {
				serviceWanted = true;
				returnValue = START_STICKY;

				createServiceStringsIfNeeded_noThrow();
				createAppConfigIfNeeded_noThrow();
				createNotificationChannelIfNeeded_noThrow();
				createStaticNotificationIfNeeded_noThrow();
				createEventNotificationServiceIfNeeded_noThrow();
				createPreviewWidgetServiceIfNeeded_noThrow();
			} else {
				serviceWanted = false;
				returnValue = START_NOT_STICKY;
			}
			if ((intent != null) && serviceWanted) {
				String action = intent.getAction();
				// Local copies keep the dispatch below working on the instances that existed at
				// this point; either may be null if its creation failed.
				EventNotificationService eventNotificationService = m_eventNotificationService;
				PreviewWidgetService previewWidgetService = m_previewWidgetService;
				// Start and stop need no further work here because preProcessIntent_noThrow
				// already handled them.
				if (ServiceConstantsOEM.START_FOREGROUND_SERVICE.equals(action) || ServiceConstantsOEM.STOP_FOREGROUND_SERVICE.equals(action)) {
					// Do nothing
				}
				else if (ServiceConstantsOEM.REFRESH_TASKS_ALARM.equals(action)) {
					m_refreshTasksAlarmCreated = false; // Alarm has fired; allow a new one
					if (eventNotificationService != null) {
						// Message 4 is the same one sent as the first task when the event worker
						// is created.
						eventNotificationService.sendMessage_noThrow(4);
					}
				}
				else if (ServiceConstantsOEM.REFRESH_APP_CFG.equals(action)) {
					if (eventNotificationService != null) {
						eventNotificationService.sendMessage_noThrow(1);
					}
					if (previewWidgetService != null) {
						previewWidgetService.sendMessage_noThrow(1);
					}
					// The config is reloaded unconditionally after the workers are told, replacing
					// the earlier object. The update-widgets alarm keeps the interval it was armed
					// with until it next fires.
					createAppConfig_noThrow();
				}
				else if (ServiceConstantsOEM.REFRESH_SERVER_CFG.equals(action)) {
					if (eventNotificationService != null) {
						eventNotificationService.sendMessage_noThrow(2);
					}
					if (previewWidgetService != null) {
						previewWidgetService.sendMessage_noThrow(2);
					}
				}
				else if (ServiceConstantsOEM.REFRESH_STRINGS.equals(action)) {
					if (previewWidgetService != null) {
						previewWidgetService.sendMessage_noThrow(4);
					}
					// Strings are reloaded first so the rebuilt notification shows the new text.
					// Since the static notification was just ensured above, this normally updates
					// it through NotificationManager rather than calling startForeground again.
					createServiceStrings_noThrow();
					createNotificationChannelIfNeeded_noThrow();
					createStaticNotification_noThrow();
				}
				else if (ServiceConstantsOEM.REFRESH_WIDGET_CFG.equals(action)) {
					if (previewWidgetService != null) {
						previewWidgetService.sendMessage_noThrow(3);
					}
				}
				else if (ServiceConstantsOEM.UPDATE_WIDGETS.equals(action)) {
					m_updateWidgetsAlarmCreated = false; // Alarm has fired; allow a new one
					if (previewWidgetService != null) {
						previewWidgetService.sendMessage_noThrow(5);
					}
				}
				else if (ServiceConstantsOEM.RESET_WIDGET.equals(action)) {
					Bundle extras = intent.getExtras();
					if (extras != null) {
						// A reset is forwarded only when the widget number extra is present;
						// without it the intent is ignored.
						if (extras.containsKey(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_NUMBER) && (previewWidgetService != null)) {
							previewWidgetService.sendMessage_noThrow(6, extras.getInt(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_NUMBER));
						}
					}
				}
			}
			// When an alarm's action arrives, the dispatch above clears that alarm's flag, which
			// lets this call re-arm it. Each one-shot alarm therefore keeps repeating while the
			// service is wanted.
			if (serviceWanted) {
				createRefreshTasksAlarmIfNeeded_noThrow();
				createUpdateWidgetsAlarmIfNeeded_noThrow();
			} else {
				// A start through startForegroundService must reach startForeground even when it
				// stops the service; the notification is taken down again below.
				if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)) {
					createNotificationChannelIfNeeded_noThrow();
					createStaticNotificationIfNeeded_noThrow();
				}
				// Teardown clears the event notification, zeroes the badge and cancels both
				// alarms. It then stops the two worker services before dropping the config and
				// strings and removes the foreground notification. Finally it stops the service
				// only if startId is still the latest start.
				NotificationPopup.clearExistingNotification_noThrow(this);
				NumberBadge.setNumberBadgeValue_noThrow(0, this);
				stopRefreshTasksAlarmIfNeeded_noThrow();
				stopUpdateWidgetsAlarmIfNeeded_noThrow();
				destroyPreviewWidgetService_noThrow();
				destroyEventNotificationService_noThrow();
				destroyStaticNotification_noThrow();
				destroyAppConfig_noThrow();
				destroyServiceStrings_noThrow();
				stopSelf(startId);
			}
			// The base implementation's return value is ignored; returnValue alone decides the
			// restart behaviour.
			super.onStartCommand(intent, flags, startId);
		} catch (Exception e) {
			Log.w("LRM Error", "ForegroundService.onStartCommand: " + e);
		}
		return returnValue;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	public abstract int notificationIconId();
	public abstract int serviceIconId();
	public abstract int largeIconId();

	/**
	 * Only START_FOREGROUND_SERVICE and STOP_FOREGROUND_SERVICE change anything: they set the
	 * master switch on or off and save it to the default state file. Other actions, a null intent
	 * or a missing wanted state leave it untouched.
	 */
	private void preProcessIntent_noThrow(Intent intent) {
		if (intent != null) {
			try {
				String action = intent.getAction();
				if (ServiceConstantsOEM.START_FOREGROUND_SERVICE.equals(action)) {
					if (m_wantedState != null) {
						m_wantedState.setMasterSwitch(true);
						WantedState.saveToDefaultStateFileOf_noThrow(this, m_wantedState);
					}
				} else if (ServiceConstantsOEM.STOP_FOREGROUND_SERVICE.equals(action)) {
					if (m_wantedState != null) {
						m_wantedState.setMasterSwitch(false);
						WantedState.saveToDefaultStateFileOf_noThrow(this, m_wantedState);
					}
				}
			} catch (Exception e) {
				Log.w("LRM Error", "ForegroundService.preProcessIntent_noThrow: " + e);
			}
		}
	}
	private void createWantedStateIfNeeded_noThrow() {
		try {
			if (m_wantedState == null) {
				createWantedState();
			}
		} catch (Exception e) {
			Log.w("LRM Error", "ForegroundService.createWantedStateIfNeeded_noThrow: " + e);
		}
	}
	/**
	 * On failure m_wantedState stays null, which makes onCreate and onStartCommand treat the
	 * service as unwanted.
	 */
	private void createWantedState() {
		WantedState newWantedState = WantedState.makeFromDefaultStateFilesOfContext_orDefault_orNull_noThrow(this);
		if (newWantedState != null) {
			m_wantedState = newWantedState;
		} else {
			Log.w("LRM Error", "ForegroundService.createWantedState failed");
		}
	}
	private void createServiceStringsIfNeeded_noThrow() {
		try {
			if (m_serviceStrings == null) {
				createServiceStrings();
			}
		} catch (Exception e) {
			Log.w("LRM Error", "ForegroundService.createServiceStringsIfNeeded_noThrow: " + e);
		}
	}
	private void createServiceStrings_noThrow() {
		try {
			createServiceStrings();
		} catch (Exception e) {
			Log.w("LRM Error", "ForegroundService.createServiceStrings_noThrow: " + e);
		}
	}
	/**
	 * A failed load keeps the previous strings, so a refresh never takes away text the
	 * notification already had.
	 */
	private void createServiceStrings() {
		ServiceStrings newStrings = ServiceStrings.makeFromDefaultStringsFileOfContext_orDefault_orNull_noThrow(this);
		if (newStrings != null) {
			m_serviceStrings = newStrings;
		} else {
			Log.w("LRM Error", "ForegroundService.createServiceStrings failed");
		}
	}
	private void destroyServiceStrings_noThrow() {
		try {
			m_serviceStrings = null; // Try to rely on automatic destructor
		} catch (Exception e) {
			Log.w("LRM Error", "ForegroundService.destroyServiceStrings_noThrow: " + e);
		}
	}
	private void createAppConfigIfNeeded_noThrow() {
		try {
			if (m_appConfig == null) {
				createAppConfig();
			}
		} catch (Exception e) {
			Log.w("LRM Error", "ForegroundService.createAppConfigIfNeeded_noThrow: " + e);
		}
	}
	private void createAppConfig_noThrow() {
		try {
			createAppConfig();
		} catch (Exception e) {
			Log.w("LRM Error", "ForegroundService.createAppConfig_noThrow: " + e);
		}
	}
	/**
	 * Falls back to the pessimistic config when the file cannot be read; m_appConfig ends up null
	 * only if both makers return null.
	 */
	private void createAppConfig() {
		m_appConfig = AppConfig.makeFromDefaultConfigurationFileOfContext_orNull_noThrow(this);
		if (m_appConfig == null) {
			m_appConfig = AppConfig.makePessimistic_orNull_noThrow();
		}
	}
	private void destroyAppConfig_noThrow() {
		try {
			m_appConfig = null; // Try to rely on automatic destructor
		} catch (Exception e) {
			Log.w("LRM Error", "ForegroundService.destroyAppConfig_noThrow: " + e);
		}
	}
	private void createNotificationChannelIfNeeded_noThrow() {
		try {
			if (m_notificationChannelCreated == false) {
				createNotificationChannel();
				m_notificationChannelCreated = true;
			}
		} catch (Exception e) {
			Log.w("LRM Error", "ForegroundService.createNotificationChannelIfNeeded_noThrow: " + e);
		}
	}
	/**
	 * Channels exist only from API 26; on older levels this does nothing, yet the caller still
	 * marks the channel as created. Low importance and no badge keep the permanent notification
	 * unobtrusive.
	 */
	private void createNotificationChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(ServiceConstantsOEM.FOREGROUND_NOTIFICATION_CHANNEL, "Foreground notification channel", NotificationManager.IMPORTANCE_LOW);
			channel.setDescription("Foreground notification channel");
			channel.setShowBadge(false); // No launcher badge for this channel
			NotificationManager manager = getSystemService(NotificationManager.class);
			manager.createNotificationChannel(channel);
		}
	}
	private void createStaticNotificationIfNeeded_noThrow() {
		try {
			if (m_staticNotificationCreated == false) {
				createStaticNotification();
				m_staticNotificationCreated = true;
			}
		} catch (Exception e) {
			Log.w("LRM Error", "ForegroundService.createStaticNotificationIfNeeded_noThrow: " + e);
		}
	}
	private void createStaticNotification_noThrow() {
		try {
			createStaticNotification();
			m_staticNotificationCreated = true;
		} catch (Exception e) {
			Log.w("LRM Error", "ForegroundService.createStaticNotification_noThrow: " + e);
		}
	}
	/**
	 * The first call after startup or teardown promotes the service with startForeground. Later
	 * calls post a notification with the same id, which replaces the one shown. The title falls
	 * back to a fixed English text when no strings are loaded.
	 */
	private void createStaticNotification() {
		Intent intent = new Intent(this, ServiceConstantsOEM.OEM_ACTIVITY);
		// Tapping the notification opens the OEM activity.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, m_nextRequestCode, intent, 0);
		++m_nextRequestCode;
		
		String activeMsg = "Background service active";
		if ((m_serviceStrings != null) && (m_serviceStrings.backgroundServiceActive() != null)) {
			activeMsg = m_serviceStrings.backgroundServiceActive();
		}
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new Notification.Builder(this, ServiceConstantsOEM.FOREGROUND_NOTIFICATION_CHANNEL);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(serviceIconId());
		builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), largeIconId()));
		builder.setContentTitle(activeMsg);
		builder.setContentIntent(pendingIntent);
		builder.setPriority(Notification.PRIORITY_LOW);

		Notification notification = builder.build();
		if (m_staticNotificationCreated == false) {
			startForeground(ServiceConstantsOEM.FOREGROUND_NOTIFICATION_ID, notification);
		} else {
			final NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(ServiceConstantsOEM.FOREGROUND_NOTIFICATION_ID, notification);
		}
	}
	private void destroyStaticNotification_noThrow() {
		try {
			// stopForeground(true) also removes the notification; clearing the flag makes the next
			// creation call startForeground again.
			m_staticNotificationCreated = false;
			stopForeground(true);
		} catch (Exception e) {
			Log.w("LRM Error", "ForegroundService.destroyStaticNotification_noThrow: " + e);
		}
	}
	private void createEventNotificationServiceIfNeeded_noThrow() {
		try {
			if (m_eventNotificationService == null) {
				createEventNotificationService();
			}
		} catch (Exception e) {
			Log.w("LRM Error", "ForegroundService.createEventNotificationServiceIfNeeded_noThrow: " + e);
		}
	}
	/**
	 * The worker is kept only if its first message is accepted. Otherwise it is dropped and the
	 * field stays null, so the next start tries again.
	 */
	private void createEventNotificationService() {
		EventNotificationService eventNotificationService = EventNotificationService.makeForContext_orNull_noThrow(this);
		if ((eventNotificationService != null) && eventNotificationService.sendMessage_noThrow(4)) { // First task to do
			m_eventNotificationService = eventNotificationService;
		} else {
			Log.w("LRM Error", "ForegroundService.createEventNotificationService failed");
		}
	}
	private void destroyEventNotificationService_noThrow() {
		try {
			if (m_eventNotificationService != null) {
				// stop runs before the field is cleared, so if stop throws, the reference stays in
				// place for another attempt.
				m_eventNotificationService.stop();
				m_eventNotificationService = null;
			}
		} catch (Exception e) {
			Log.w("LRM Error", "ForegroundService.destroyEventNotificationService_noThrow: " + e);
		}
	}
	private void createPreviewWidgetServiceIfNeeded_noThrow() {
		try {
			if (m_previewWidgetService == null) {
				createPreviewWidgetService();
			}
		} catch (Exception e) {
			Log.w("LRM Error", "ForegroundService.createPreviewWidgetServiceIfNeeded_noThrow: " + e);
		}
	}
	private void createPreviewWidgetService() {
		PreviewWidgetService previewWidgetService = PreviewWidgetService.makeForContext_orNull_noThrow(this);
		// Same rule as the event worker, with message 5 as its first task, which is also what
		// UPDATE_WIDGETS sends.
		if ((previewWidgetService != null) && previewWidgetService.sendMessage_noThrow(5)) { // First task to do
			m_previewWidgetService = previewWidgetService;
		} else {
			Log.w("LRM Error", "ForegroundService.createPreviewWidgetService failed");
		}
	}
	private void destroyPreviewWidgetService_noThrow() {
		try {
			if (m_previewWidgetService != null) {
				m_previewWidgetService.stop();
				m_previewWidgetService = null;
			}
		} catch (Exception e) {
			Log.w("LRM Error", "ForegroundService.destroyPreviewWidgetService_noThrow: " + e);
		}
	}
	private void createRefreshTasksAlarmIfNeeded_noThrow() {
		try {
			if (m_refreshTasksAlarmCreated == false) {
				createRefreshTasksAlarm();
				m_refreshTasksAlarmCreated = true;
			}
		} catch (Exception e) {
			Log.w("LRM Error", "ForegroundService.createRefreshTasksAlarmIfNeeded_noThrow: " + e);
		}
	}
	private void createRefreshTasksAlarm() {
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, ServiceConstantsOEM.OEM_BROADCAST_RECEIVER);
		intent.setAction(ServiceConstantsOEM.REFRESH_TASKS_ALARM_BROAD);
		// AlarmManager replaces an alarm whose pending intent matches this component, action and
		// request code, so re-arming never stacks refresh alarms.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, ServiceConstantsOEM.REFRESH_ALARM_REQUEST_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		// The alarm fires once, REFRESH_TASKS_ALARM_INTERVAL_MS from now on the elapsed-time
		// clock, and wakes the device even in idle. The receiver then forwards its broadcast to
		// the service.
		am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + ServiceConstantsOEM.REFRESH_TASKS_ALARM_INTERVAL_MS, pendingIntent);
	}
	private void stopRefreshTasksAlarmIfNeeded_noThrow() {
		try {
			if (m_refreshTasksAlarmCreated) {
				stopRefreshTasksAlarm();
				m_refreshTasksAlarmCreated = false;
			}
		} catch (Exception e) {
			Log.w("LRM Error", "ForegroundService.stopRefreshTasksAlarmIfNeeded_noThrow: " + e);
		}
	}
	private void stopRefreshTasksAlarm() {
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, ServiceConstantsOEM.OEM_BROADCAST_RECEIVER);
		intent.setAction(ServiceConstantsOEM.REFRESH_TASKS_ALARM_BROAD);
		// The intent is rebuilt with the same component, action and request code because
		// AlarmManager.cancel matches on those, not on object identity.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, ServiceConstantsOEM.REFRESH_ALARM_REQUEST_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		am.cancel(pendingIntent); 
	}
	private void createUpdateWidgetsAlarmIfNeeded_noThrow() {
		try {
			if (m_updateWidgetsAlarmCreated == false) {
				createUpdateWidgetsAlarm();
				m_updateWidgetsAlarmCreated = true;
			}
		} catch (Exception e) {
			Log.w("LRM Error", "ForegroundService.createUpdateWidgetsAlarmIfNeeded_noThrow: " + e);
		}
	}
	private void createUpdateWidgetsAlarm() {
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, ServiceConstantsOEM.OEM_BROADCAST_RECEIVER);
		intent.setAction(ServiceConstantsOEM.UPDATE_WIDGETS_BROAD);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, ServiceConstantsOEM.WIDGETS_ALARM_REQUEST_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		// For example, a widgetIntervalMs of 900000 arms the alarm 15 minutes ahead; without a
		// config the one-hour default is used.
		int intervalMillis = 3600000; // Default: one hour
		if (m_appConfig != null) {
			intervalMillis = m_appConfig.widgetIntervalMs();
		}
		am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalMillis, pendingIntent);		
	}
	private void stopUpdateWidgetsAlarmIfNeeded_noThrow() {
		try {
			if (m_updateWidgetsAlarmCreated) {
				stopUpdateWidgetsAlarm();
				m_updateWidgetsAlarmCreated = false;
			}
		} catch (Exception e) {
			Log.w("LRM Error", "ForegroundService.stopUpdateWidgetsAlarmIfNeeded_noThrow: " + e);
		}
	}
	private void stopUpdateWidgetsAlarm() {
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, ServiceConstantsOEM.OEM_BROADCAST_RECEIVER);
		intent.setAction(ServiceConstantsOEM.UPDATE_WIDGETS_BROAD);
		// This must match the intent in createUpdateWidgetsAlarm exactly for cancel to find the
		// alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, ServiceConstantsOEM.WIDGETS_ALARM_REQUEST_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		am.cancel(pendingIntent); 
	}
}
