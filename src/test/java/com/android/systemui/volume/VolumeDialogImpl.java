/* Test stand-in for SystemUI's volume dialog: only the members the module hooks. */
package com.android.systemui.volume;

import android.view.ViewGroup;

public class VolumeDialogImpl {
    public ViewGroup mDialogView;

    void initDialog(int lockTaskModeState) {
    }
}
