/* Test stand-in for system_server's notification service: only the boot phase the module hooks. */
package com.android.server.notification;

public class NotificationManagerService {
    public void onBootPhase(int phase) {
    }
}
