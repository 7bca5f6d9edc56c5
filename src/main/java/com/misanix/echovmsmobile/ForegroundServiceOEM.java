/*
 * Subclasses the library foreground service, overriding three hooks so each returns one of this
 * app's own drawable or launcher mipmap resource ids for icons.
 */
package com.misanix.echovmsmobile;

import com.Sellerix.LRM.ForegroundService;

public class ForegroundServiceOEM extends ForegroundService {
    @Override
    public int notificationIconId () {
        return R.drawable.notification_icon;
    }

    @Override
    public int largeIconId () {
        return R.mipmap.ic_launcher;
    }

    @Override
    public int serviceIconId () {
        return R.drawable.service_icon;
    }
}
