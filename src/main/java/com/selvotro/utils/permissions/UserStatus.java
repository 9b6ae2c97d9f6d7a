package com.selvotro.utils.permissions;

import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

public enum UserStatus
{
    /*
     The order defines the severity used by getSevereStatus().
    E.g. if a user status for a permission was saved as 'DENIED_WITH_DO_NOT_SHOW_AGAIN'
    and the new status is 'DENIED', getUpdatedStatus() changes it to 'DENIED_PERMANENTLY'.
    */
    GRANTED, /* Granted */
    DENIED, /* Denied, no rationale to show, or a runtime permission denied once */
    DENIED_WITH_DO_NOT_SHOW_AGAIN, /* Denied while a rationale should be shown */
    DENIED_PERMANENTLY; /* Denied again after DENIED_WITH_DO_NOT_SHOW_AGAIN */

    // Methods
    static public UserStatus get(FragmentActivity activity, final String perm)
    {
        if (activity.getApplicationContext().checkCallingOrSelfPermission(perm) == PackageManager.PERMISSION_GRANTED) {
            return GRANTED;
        }

        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, perm);

        if (showRationale) {
            return UserStatusChecker.IsRuntime(perm) ? DENIED : DENIED_WITH_DO_NOT_SHOW_AGAIN;
        } else {
            return DENIED;
        }
    }

    /**
     * Depends on declaration order. For example, DENIED with DENIED_PERMANENTLY gives
     * DENIED_PERMANENTLY.
     */
    public UserStatus getSevereStatus(UserStatus status)
    {
        final int index = Math.max(this.ordinal(), status.ordinal());
        return UserStatus.values()[index];
    }

    /**
     * A new GRANTED always resets the status. Otherwise the stored status never becomes less
     * severe.
     */
    public UserStatus getUpdatedStatus(UserStatus newStatus)
    {
        if (newStatus == GRANTED) {
            return GRANTED;
        }

        return  (
            this == DENIED_WITH_DO_NOT_SHOW_AGAIN &&
            newStatus == DENIED
        ) ? DENIED_PERMANENTLY : getSevereStatus(newStatus);
    }
}
