/*
 * Subclasses the library notification service without adding or changing any behaviour.
 */
package com.misanix.echovmsmobile;

import com.Sellerix.LRM.NotificationService;

public class NotificationServiceOEM extends NotificationService {

}
