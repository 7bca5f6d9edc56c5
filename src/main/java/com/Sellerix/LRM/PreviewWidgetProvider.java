/*
 * Keeps the app's home-screen widgets tied to numbered slots and draws them from broadcasts. The
 * host's update, delete and restore callbacks each load a stored widget-id-to-slot mapping if
 * needed, change it, and prune entries through the mapping's removeZombies call. When anything
 * changed, they save the mapping and broadcast refresh-config and update-widgets requests. Drawing
 * happens in onReceive: a reset broadcast paints one widget with the not-ready icon and empty
 * texts, and a draw broadcast paints an ARGB_8888 preview plus title, time and error text.
 * Subclasses supply the layout and view ids through the abstract getters. onUpdate, onDeleted,
 * onRestored and onReceive each wrap an _impl method and log any exception instead of letting it
 * escape.
 */
package com.Sellerix.LRM;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.File;
import java.nio.ByteBuffer;

abstract public class PreviewWidgetProvider  extends AppWidgetProvider {
    /**
     * Mapping cached per provider instance; null until createSlotMappingIfNeeded_noThrow loads it,
     * and still null if every load attempt fails.
     */
    private WidgetIdToSlotNumberMapping m_slotMapping = null;


    /**
     * Sends an explicit broadcast to the provider class carrying the reset action and slot number;
     * onReceive_impl handles it by repainting the widget mapped to that slot. Any exception is
     * logged, not thrown.
     */
    public static void sendResetWidgetIntent_noThrow(Context context, int slotNumber) {
        try {
            Intent resetIntent = new Intent(context, ServiceConstantsOEM.OEM_PREVIEW_WIDGET_PROVIDER);
            resetIntent.setAction(ServiceConstantsOEM.RESET_WIDGET_PROVIDER);
            resetIntent.putExtra(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_NUMBER, slotNumber);
            context.sendBroadcast(resetIntent);
        } catch(Exception e) {
            Log.w("LRM Error", "PreviewWidgetProvider.sendResetWidgetIntent_noThrow: " + e);
        }
    }


    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // When the first widget of this provider is added, a broadcast asks the app to start its
        // foreground service.
        BroadcastReceiver.sendSimpleIntent_noThrow(context, ServiceConstantsOEM.START_FOREGROUND_SERVICE_BROAD);
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            onUpdate_impl(context, appWidgetManager, appWidgetIds);
        } catch(Exception e) {
            Log.w("LRM Error", "PreviewWidgetProvider.onUpdate: " + e);
        }
    }


    private void onUpdate_impl(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // widgetInit marks which ids were newly added, so only those are reset to the layout
        // defaults below; widgets already mapped keep their current content.
        boolean widgetInit[] = new boolean[appWidgetIds.length];
        for(int i = 0; i < appWidgetIds.length; ++i)
            widgetInit[i] = false;
        
        createSlotMappingIfNeeded_noThrow(context);

        boolean modified = false;
        for (int i = 0; i < appWidgetIds.length; ++i) {
            // A true result marks a new id; e.g. ids {5, 9} with 5 already mapped give widgetInit
            // {false, true}.
            if(m_slotMapping.addWidgetIdIfDoesNotExist_noThrow(appWidgetIds[i])) {
                widgetInit[i] = true;
                modified = true;
            }
        }

        // Also prunes entries for this provider class that the mapping reports as stale; any
        // removal counts as a change.
        if(m_slotMapping.removeZombies_noThrow(context, getClass().getName()))
            modified = true;

        // Saving happens only on change and before the broadcasts below are sent.
        if(modified)
            WidgetIdToSlotNumberMapping.saveToDefaultWidgetIdsFileOf_noThrow(context, m_slotMapping);

        for (int i = 0; i < appWidgetIds.length; ++i) {
            if(widgetInit[i]) {
                int widgetId = appWidgetIds[i];
                int slotNumber = m_slotMapping.getSlotNumOfWidgetId_noThrow(widgetId);

                // Calling updateAppWidget with a new RemoteViews resets the widget to the xml defaults.
                RemoteViews rv = new RemoteViews(context.getPackageName(), widgetLayoutId());
                appWidgetManager.updateAppWidget(widgetId, rv);
            }
        }

        if(modified) {
            // Ask the rest of the app to reload widget configuration and redraw the widgets.
            BroadcastReceiver.sendSimpleIntent_noThrow(context, ServiceConstantsOEM.REFRESH_WIDGET_CFG_BROAD);
            BroadcastReceiver.sendSimpleIntent_noThrow(context, ServiceConstantsOEM.UPDATE_WIDGETS_BROAD);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        try {
            onDeleted_impl(context, appWidgetIds);
        } catch(Exception e) {
            Log.w("LRM Error", "PreviewWidgetProvider.onDeleted: " + e);
        }
    }


    private void onDeleted_impl(Context context, int[] appWidgetIds) {
        // -1 marks ids that had no mapping; only found slots are recorded.
        int slotsOfDeleted[] = new int[appWidgetIds.length];
        for(int i = 0; i < appWidgetIds.length; ++i)
            slotsOfDeleted[i] = -1;

        createSlotMappingIfNeeded_noThrow(context);

        boolean modified = false;
        for(int i = 0; i < appWidgetIds.length; ++i) {
            // The slot must be read before removal, because afterwards the id no longer maps to
            // it; that slot's stored file is then deleted.
            int slotNum = m_slotMapping.getSlotNumOfWidgetId_noThrow(appWidgetIds[i]);
            if(m_slotMapping.removeWidgetIdIfExists_noThrow(appWidgetIds[i])) {
                modified = true;
                slotsOfDeleted[i] = slotNum;
                deleteSlotFile_noThrow(context, slotNum);
            }
        }

        if(m_slotMapping.removeZombies_noThrow(context, getClass().getName()))
            modified = true;

        if(modified) {
            WidgetIdToSlotNumberMapping.saveToDefaultWidgetIdsFileOf_noThrow(context, m_slotMapping);
            BroadcastReceiver.sendSimpleIntent_noThrow(context, ServiceConstantsOEM.REFRESH_WIDGET_CFG_BROAD);
            BroadcastReceiver.sendSimpleIntent_noThrow(context, ServiceConstantsOEM.UPDATE_WIDGETS_BROAD);
        }
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        try {
            onRestored_impl(context, oldWidgetIds, newWidgetIds);
        } catch(Exception e) {
            Log.w("LRM Error", "PreviewWidgetProvider.onRestored: " + e);
        }
    }


    private void onRestored_impl(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        // Restore pairs old and new ids by index, so arrays of different lengths end the call
        // without any change.
        if(oldWidgetIds.length != newWidgetIds.length)
            return;

        boolean widgetInit[] = new boolean[newWidgetIds.length];
        for(int i = 0; i < newWidgetIds.length; ++i)
            widgetInit[i] = false;

        createSlotMappingIfNeeded_noThrow(context);

        boolean modified = false;
        for(int i = 0; i < newWidgetIds.length; ++i) {
            // Each old id still present in the mapping is swapped for its new id and keeps its
            // slot.
            if(m_slotMapping.replaceWidgetIdIfExists_noThrow(oldWidgetIds[i], newWidgetIds[i])) {
                modified = true;
                widgetInit[i] = true;
            }
        }

        if(m_slotMapping.removeZombies_noThrow(context, getClass().getName()))
            modified = true;

        if(modified) {
            WidgetIdToSlotNumberMapping.saveToDefaultWidgetIdsFileOf_noThrow(context, m_slotMapping);
            BroadcastReceiver.sendSimpleIntent_noThrow(context, ServiceConstantsOEM.REFRESH_WIDGET_CFG_BROAD);
            BroadcastReceiver.sendSimpleIntent_noThrow(context, ServiceConstantsOEM.UPDATE_WIDGETS_BROAD);
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            onReceive_impl(context, intent);
        } catch(Exception e) {
            Log.w("LRM Error", "PreviewWidgetProvider.onReceive: " + e);
        }
    }

    // This will get intents like:
    // * android.intent.action.BOOT_COMPLETED
    // * android.appwidget.action.APPWIDGET_UPDATE
    // * android.appwidget.action.APPWIDGET_DELETED
    // * android.appwidget.action.APPWIDGET_ENABLED
    // * android.appwidget.action.APPWIDGET_DISABLED
    // We need to start the FG Service on ENABLED and BOOT_COMPLETED.
    private void onReceive_impl(Context context, Intent intent) {
        // The base class dispatches the standard widget actions to onUpdate, onDeleted, onEnabled
        // and the others before the custom actions below are checked.
        super.onReceive(context, intent);

        // The reset branch needs the mapping to turn a slot number into a widget id.
        createSlotMappingIfNeeded_noThrow(context);
        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) ) {
            BroadcastReceiver.sendSimpleIntent_noThrow(context, ServiceConstantsOEM.START_FOREGROUND_SERVICE_BROAD);
        }
        else if(ServiceConstantsOEM.RESET_WIDGET_PROVIDER.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_NUMBER)) {
                // Since containsKey was checked, the default 0 applies only if the stored value is
                // not an int.
                int slotNum = extras.getInt(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_NUMBER, 0);
                // The result is compared against the ids the host currently lists, so an unknown
                // or stale id repaints nothing.
                int resetWidgetId = m_slotMapping.getWidgetIdOfSlotNum_noThrow(slotNum);
                ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                int[] allIds = manager.getAppWidgetIds(thisWidget);

                for (int widgetId : allIds) {
                    if (widgetId == resetWidgetId) {
                        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), widgetLayoutId());
                        remoteViews.setImageViewResource(widgetImageId(), notReadyIconId());
                        remoteViews.setTextViewText(widgetTitleId(), "");
                        remoteViews.setTextViewText(widgetTimeId(), "");
                        remoteViews.setTextViewText(widgetErrorId(), "");
                        // The slot number stays visible even after a reset; e.g. slot 3 shows "3".
                        remoteViews.setTextViewText(widgetSlotId(), String.valueOf(slotNum));

                        Intent clickIntent = new Intent(context, ServiceConstantsOEM.OEM_ACTIVITY);
                        clickIntent.putExtra("WidgetClick", true);
                        // A reset widget's click intent carries -1 for both server and camera ids.
                        clickIntent.putExtra("ServerId", -1);
                        clickIntent.putExtra("CameraId", -1);
                        // Each widget keeps one click PendingIntent, with its widget id as the request
                        // code; FLAG_UPDATE_CURRENT gives it the latest extras, also after a restart.
                        // Android 12 and later require a mutability flag on every PendingIntent.
                        PendingIntent clickPI = PendingIntent.getActivity(context, widgetId, clickIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        remoteViews.setOnClickPendingIntent(widgetId(), clickPI);
                        manager.updateAppWidget(widgetId, remoteViews);
                    }
                }
            }
        }
        else if(ServiceConstantsOEM.DRAW_WIDGET_PROVIDER.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            // All nine keys must be present or the broadcast is ignored; server and camera are
            // optional and default to 0.
            if (extras != null && extras.containsKey(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_TITLE)
                    && extras.containsKey(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_TIME)
                    && extras.containsKey(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_WIDTH)
                    && extras.containsKey(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_HEIGHT)
                    && extras.containsKey(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_BUFFER)
                    && extras.containsKey(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_CLEAR)
                    && extras.containsKey(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_ERROR)
                    && extras.containsKey(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_WIDGET)
                    && extras.containsKey(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_NUMBER))
            {
                String title = extras.getString(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_TITLE);
                String time = extras.getString(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_TIME);
                int width = extras.getInt(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_WIDTH, 0);
                int height = extras.getInt(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_HEIGHT, 0);
                byte[] buffer = extras.getByteArray(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_BUFFER);
                boolean clear = extras.getBoolean(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_CLEAR, false);
                String error = extras.getString(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_ERROR);
                // The target widget is named directly by id here, unlike the reset branch, which
                // looks it up by slot.
                int widgetId = extras.getInt(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_WIDGET, 0);
                int slotNum = extras.getInt(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_NUMBER, 0);
                int server = extras.getInt(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_SERVER, 0);
                int camera = extras.getInt(ServiceConstantsOEM.INTENT_EXTRA_WIDGET_CAMERA, 0);
                ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                int[] allIds = manager.getAppWidgetIds(thisWidget);

                for (int widgetId_ : allIds) {
                    if (widgetId_ == widgetId) {
                        Bitmap bitmap = null;
                        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), widgetLayoutId());
                        // copyPixelsFromBuffer needs at least width * height * 4 bytes for
                        // ARGB_8888; e.g. 160 x 90 needs 57,600 bytes, and a shorter buffer
                        // throws, which the onReceive wrapper logs.
                        if (width > 0 && height > 0 && buffer != null) {
                            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(buffer));
                        }
                        if (bitmap != null) {
                            remoteViews.setImageViewBitmap(widgetImageId(), bitmap);
                        }
                        else
                        {
                            // Without a bitmap, clear swaps in the not-ready icon; otherwise the
                            // image is left as the layout sets it, because this RemoteViews
                            // replaces the widget's whole view.
                            if (clear) {
                                remoteViews.setImageViewResource(widgetImageId(), notReadyIconId());
                            }
                        }
                        // A null text is skipped, so that view shows the layout's default text.
                        if (title != null) {
                            remoteViews.setTextViewText(widgetTitleId(), title);
                        }
                        if (time != null) {
                            remoteViews.setTextViewText(widgetTimeId(), time);
                        }
                        if (error != null) {
                            remoteViews.setTextViewText(widgetErrorId(), error);
                        }
                        remoteViews.setTextViewText(widgetSlotId(), String.valueOf(slotNum));

                        Intent clickIntent = new Intent(context, ServiceConstantsOEM.OEM_ACTIVITY);
                        clickIntent.putExtra("WidgetClick", true);
                        clickIntent.putExtra("ServerId", server);
                        clickIntent.putExtra("CameraId", camera);
                        // The click intent carries the server and camera from the draw broadcast
                        // and uses the widget id as request code, as in the reset branch.
                        PendingIntent clickPI = PendingIntent.getActivity(context, widgetId_, clickIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        remoteViews.setOnClickPendingIntent(widgetId(), clickPI);
                        manager.updateAppWidget(widgetId_, remoteViews);
                    }
                }
            }
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    //--------------------------------------------------------------------------

    private void createSlotMappingIfNeeded_noThrow(Context context) {
        // Loads once per provider instance; a failed load leaves the field null, so the next
        // callback tries again.
        try {
            if (m_slotMapping == null)
                createSlotMapping(context);
        } catch(Exception e) {
            Log.w("LRM Error", "PreviewWidgetProvider.createSlotMappingIfNeeded_noThrow: " + e);
        }
    }


    private void createSlotMapping(Context context) {
        WidgetIdToSlotNumberMapping mapping = null;

        // Up to four attempts, with pauses of 500, 1000 and 1500 ms before the second, third and
        // fourth, so at most 3 s of sleeping on the calling thread.
        final int maxRetryCount = 3;  // Retry with growing pauses before giving up.

        for(int retryCount = 0; retryCount <= maxRetryCount; ++retryCount) {
            if (retryCount>0) {
                try {
                    // An interrupt only cuts the pause short; the next attempt still runs.
                    Thread.sleep(500 * retryCount);
                } catch(InterruptedException e) {
                    Log.w("LRM Error", "PreviewWidgetProvider.createSlotMapping - Thread.sleep: " + e);
                }
            }

            // A null result leads to another attempt; any non-null mapping ends the loop.
            mapping = WidgetIdToSlotNumberMapping.makeFromDefaultWidgetIdsFileOfContext_orPessimistic_orNull_noThrow(context);
            if (mapping != null)
                break;
        }

        // On total failure the field keeps its earlier value.
        if (mapping != null)
            m_slotMapping = mapping;
        else
            Log.w("LRM Error", "PreviewWidgetProvider.createSlotMapping failed");
    }

    private void deleteSlotFile_noThrow(Context context, int slotNumber) {
        // Slots outside 1..MAX_WIDGET_SLOTS (1..10), including the -1 used for unmapped ids, have
        // no file and are skipped.
        if(slotNumber < 1 || slotNumber > ServiceConstantsOEM.MAX_WIDGET_SLOTS)
            return;

        try {
            ContextWrapper contextWrapper = new ContextWrapper(context);
            File filesDir = contextWrapper.getFilesDir();

            // E.g. slot 4 names widget_slot_4.xml in the app's files directory; the result of
            // delete is ignored, so a missing file is not an error.
            File slotFile = new File(filesDir, "widget_slot_" + slotNumber + ".xml");
            slotFile.delete();
        } catch(Exception e) {
            Log.w("LRM Error", "PreviewWidgetProvider.deleteSlotFile_noThrow: " + e);
        }
    }

    /**
     * Counts the widget ids the host currently lists for this provider class.
     */
    private int liveWidgetCount(Context context) {
        ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] allIds = manager.getAppWidgetIds(thisWidget);
        return allIds.length;
    }

    /**
     * Layout inflated for every RemoteViews this class builds.
     */
    public abstract int widgetLayoutId();

    /**
     * View that receives the click PendingIntent.
     */
    public abstract int widgetId();
    public abstract int widgetImageId();
    public abstract int widgetTitleId();
    public abstract int widgetTimeId();
    public abstract int widgetErrorId();
    public abstract int widgetSlotId();

    /**
     * Drawable shown in the image view when no preview is available or a reset or clear is
     * requested.
     */
    public abstract int notReadyIconId();
}
