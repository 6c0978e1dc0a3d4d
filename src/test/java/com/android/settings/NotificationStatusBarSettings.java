/* Test stand-in for the Settings fragment the module hooks. */
package com.android.settings;

import android.os.Bundle;

public class NotificationStatusBarSettings {
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }
}
