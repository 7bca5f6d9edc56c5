package com.Sellerix.LRM;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

/**
 * Base for the home-screen panic widget. Subclasses supply the layout and view ids. A click opens
 * the activity, which sends the panic to the servers.
 */
public abstract class PanicWidgetProvider extends AppWidgetProvider {
	/**
	 * Static, so it lasts as long as the process, and starting apart from the other codes.
	 */
	private static int m_nextRequestCode = 300000;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		try {
			ServiceStrings strings = ServiceStrings.makeFromDefaultStringsFileOfContext_orDefault_orNull_noThrow(context);
			for (int widgetId : appWidgetIds) {
				RemoteViews remoteViews = new RemoteViews(context.getPackageName(), widgetLayoutId());
				remoteViews.setTextViewText(widgetTextId(), strings.panic());
				Intent clickIntent = new Intent(context, ServiceConstantsOEM.OEM_ACTIVITY);
				clickIntent.putExtra("PanicClick", true);
				PendingIntent clickPI = PendingIntent.getActivity(context, ++m_nextRequestCode, clickIntent, PendingIntent.FLAG_IMMUTABLE);
				remoteViews.setOnClickPendingIntent(widgetId(), clickPI);
				appWidgetManager.updateAppWidget(widgetId, remoteViews);
			}
		} catch (Exception e) {
			Log.w("LRM Error", "PanicWidgetProvider.onUpdate: " + e);
		}
	}
	/**
	 * View that receives the click PendingIntent.
	 */
	public abstract int widgetId();
	public abstract int widgetLayoutId();
	public abstract int widgetTextId();
}
