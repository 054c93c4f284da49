/*
 * Empty device-admin receiver; every callback keeps DeviceAdminReceiver's default behaviour.
 */
package com.fenverex.lockscreen;

import android.app.admin.DeviceAdminReceiver;

public class FenverexAdminReceiver extends DeviceAdminReceiver {
}
