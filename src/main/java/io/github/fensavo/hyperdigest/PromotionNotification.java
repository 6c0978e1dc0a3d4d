/*
 * The promotion mark that system_server writes into a notification's extras when the classifier
 * calls it noise; SystemUiPromotions folds marked notifications away.
 */
package io.github.fensavo.hyperdigest;

import android.service.notification.StatusBarNotification;

final class PromotionNotification {
    static final String EXTRA_MARK = "localai.promotion";

    private PromotionNotification() {}

    static boolean isMarked(StatusBarNotification sbn) {
        return sbn != null && sbn.getNotification() != null
                && sbn.getNotification().extras != null
                && sbn.getNotification().extras.getBoolean(EXTRA_MARK);
    }
}
