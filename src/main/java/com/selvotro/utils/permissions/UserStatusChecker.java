/*
 * Tracks the user's answers to the app's dangerous permission requests. Construction loads the
 * status map saved in private storage and reads the current status of each requested dangerous
 * permission that is not ignored. It merges each one with its stored value through
 * UserStatus.getUpdatedStatus. When anything changed, it saves the map and posts it through
 * DenialReporter.sendReport on a low-priority thread. After construction, getCompoundStatus,
 * getDeniedPerms and getStatuses only read the merged map, and the static lists answer IsIgnored
 * and IsRuntime for DenialReporter and UserStatus.
 */
package com.selvotro.utils.permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;

import com.selvotro.utils.LogEx;
import com.selvotro.utils.config.ThreadConfig;
import com.selvotro.utils.ids.AppInstallId;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UserStatusChecker
{
    // Data
    private static final boolean REPORT_STATUS_CHANGES = true;
    /**
     * Permissions listed here are neither flagged by DenialReporter.isGranted nor tracked by
     * getAppPermsList; the list is empty as declared.
     */
    private static final List<String> IGNORE_LIST = new ArrayList<String>() {};
    /**
     * Holds POST_NOTIFICATIONS only on API 33 and later. UserStatus.get treats a shown rationale
     * for these permissions as plain DENIED rather than DENIED_WITH_DO_NOT_SHOW_AGAIN.
     */
    private static final List<String> RUNTIME_LIST = new ArrayList<String>() {{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(Manifest.permission.POST_NOTIFICATIONS);
        }
    }};

    // Data
    private Map<String, UserStatus> statuses = null;

    static private final String TAG = "AIG.UserStatusChecker";
    /**
     * Private-storage file holding the serialized status map between runs; a new name finds no
     * file, so the history starts empty.
     */
    static private final String STORAGE_FILE = "selvotro_perms_user_status_v2";

    // Methods
    public UserStatusChecker(FragmentActivity activity)
    {
        // Order matters: the stored history must be loaded first so updateStatuses can escalate
        // statuses against it. Saving and reporting follow only when something changed.
        loadStatusesFromFile(activity);
        boolean statusesChanged = updateStatuses(activity);
        if (statusesChanged) {
            saveStatusesToFile(activity);

            if (REPORT_STATUS_CHANGES) {
                // The background thread posts this copy, which is taken before the thread starts.
                final Map<String, UserStatus> statuses = getStatuses();
                Thread reporter = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DenialReporter.sendReport(
                            new AppInstallId(activity.getApplicationContext()).getValue(),
                            statuses
                        );
                    }
                });
                ThreadConfig.lowPriority(reporter);
                reporter.start();
            }
        }
    }

    static public boolean IsIgnored(final String perm)
    {
        return IGNORE_LIST.contains(perm);
    }

    static public boolean IsRuntime(final String perm)
    {
        return RUNTIME_LIST.contains(perm);
    }

    /**
     * Returns the most severe stored status by enum order and skips null values. For example,
     * GRANTED, DENIED and DENIED_WITH_DO_NOT_SHOW_AGAIN give DENIED_WITH_DO_NOT_SHOW_AGAIN, and an
     * empty map gives GRANTED.
     */
    public UserStatus getCompoundStatus()
    {
        UserStatus res = UserStatus.GRANTED;
        for (String perm: statuses.keySet()) {
            final UserStatus s = statuses.get(perm);
            if (s == null)
                continue;

            res = res.getSevereStatus(s);
        }

        return res;
    }

    /**
     * Every entry not equal to GRANTED counts as denied, a null value included.
     */
    public String[] getDeniedPerms()
    {
        ArrayList<String> res = new ArrayList<>();
        for (String perm: statuses.keySet()) {
            if (statuses.get(perm) != UserStatus.GRANTED) {
                res.add(perm);
            }
        }

        return res.toArray(new String[0]);
    }

    public Map<String, UserStatus> getStatuses()
    {
        // Returns a copy, so callers can keep or change it without touching the checker's own map.
        return new HashMap<>(statuses);
    }

    // Internals
    private void loadStatusesFromFile(FragmentActivity activity)
    {
        // A missing file is the normal first run and is not logged. On any failure statuses stays
        // null, and updateStatuses then starts an empty map.
        try (FileInputStream fis = activity.getApplicationContext().openFileInput(STORAGE_FILE);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            statuses = (Map<String, UserStatus>)ois.readObject();
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
            LogEx.e(TAG, e, "loadStatusesFromFile failed");
        }
    }

    private void saveStatusesToFile(FragmentActivity activity)
    {
        // MODE_PRIVATE replaces the whole file with the current map on each save.
        try (FileOutputStream fos = activity.getApplicationContext().openFileOutput(STORAGE_FILE, Context.MODE_PRIVATE);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(statuses);
        } catch (Exception e) {
            LogEx.e(TAG, e, "saveConversionData failed");
        }
    }

    private boolean updateStatuses(FragmentActivity activity)
    {
        // Becomes true when any entry is added or its value changes.
        boolean updated = false;

        if (statuses == null) {
            statuses = new HashMap<>();
        }

        ArrayList<String> perms = getAppPermsList(activity.getApplicationContext());
        for (String perm: perms) {
            UserStatus status = UserStatus.get(activity, perm);
            // A permission seen for the first time, or one stored as null, takes the current
            // status as it is.
            if (!statuses.containsKey(perm)) {
                statuses.put(perm, status);
                updated = true;
            } else {
                UserStatus oldStatus = statuses.get(perm);
                if (oldStatus == null) {
                    statuses.put(perm, status);
                    updated = true;
                    continue;
                }

                // Otherwise the stored status is merged: stored DENIED_WITH_DO_NOT_SHOW_AGAIN plus
                // current DENIED becomes DENIED_PERMANENTLY and counts as a change, while stored
                // DENIED plus current DENIED stays DENIED and does not.
                UserStatus newStatus = oldStatus.getUpdatedStatus(status);
                // put returns the previous value, and an identity comparison of the enum values
                // tells whether the merge changed it.
                if (statuses.put(perm, newStatus) != newStatus) {
                    updated = true;
                }
            }
        }

        return updated;
    }

    private ArrayList<String> getAppPermsList(Context context)
    {
        ArrayList<String> result = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo;

        try {
            // API 33 added the overload that takes a flags object; older versions take the int
            // flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageInfo = pm.getPackageInfo(
                    context.getPackageName(),
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS)
                );
            } else {
                packageInfo = pm.getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_PERMISSIONS
                );
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogEx.e(TAG, e, "getAppPermsList failed");
            return result;
        }

        for (String nextPerm: packageInfo.requestedPermissions) {
            PermissionInfo requestedPInfo;

            try {
                // A permission the system does not define throws here; it is logged and skipped,
                // and the loop goes on.
                requestedPInfo = pm.getPermissionInfo(nextPerm,  0);

                // On API 33+, getProtection() gives only the base type. Earlier versions mask the
                // raw protectionLevel, which may carry flag bits, down to the same base type.
                final int protectionLevel =
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ?
                        requestedPInfo.getProtection()
                        : requestedPInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE;
                // Only permissions at the dangerous level, the ones the user grants or denies at
                // run time, are tracked.
                if (protectionLevel == PermissionInfo.PROTECTION_DANGEROUS) {
                    if (!UserStatusChecker.IsIgnored(nextPerm)) {
                        result.add(nextPerm);
                    }
                }
            } catch (PackageManager.NameNotFoundException ex) {
                LogEx.w(TAG, ex, "getAppPermsList warning");
            }
        }

        return result;
    }
}
