/*
 * Subclasses the library broadcast receiver without adding or changing any behaviour.
 */
package com.misanix.echovmsmobile;

import com.Sellerix.LRM.BroadcastReceiver;

public class BroadcastReceiverOEM extends BroadcastReceiver {

}
