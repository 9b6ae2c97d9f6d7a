/*
 * Watches for denied permissions and reports them. isGranted checks a permission and, when it is
 * denied and not ignored, raises a shared flag. registerListener stores one callback per activity
 * and starts a single low-priority polling thread. Every two seconds that thread checks the flag
 * and, when it is set, rebuilds the stored statuses through UserStatusChecker. If any permission
 * is not granted, it runs the callbacks on their UI threads; it then clears the flag and posts the
 * statuses to the report URL. The listener deque, the flag and the thread field share the class
 * lock, and removing the last listener stops the thread.
 */
package com.selvotro.utils.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;

import com.selvotro.utils.LogEx;
import com.selvotro.utils.config.ThreadConfig;
import com.selvotro.utils.config.URLConnectionConfig;
import com.selvotro.utils.ids.AppInstallId;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class DenialReporter
{
    // Data
    private static final String REPORT_URL = "https://reports.example/android_permissions/index.php";
    private static final String PARAM_INSTALL_ID = "install_id";
    private static final String PARAM_JSON_DATA = "json_data";
    /**
     * The newest registration sits at the head, and the deque holds at most one entry per
     * activity, compared by identity.
     */
    private static final Deque<Pair<FragmentActivity, Runnable>> listeners = new ArrayDeque<>();
    /**
     * Set by isGranted and cleared by the daemon after each check; it is read and written only
     * through the synchronized helpers below.
     */
    private static Boolean reported = false;
    /**
     * Stays non-null from the first registration until the last listener is removed, so only one
     * daemon is started while listeners remain.
     */
    private static Thread daemonThread = null;

    // Static properties
    private static final String TAG = "AIG.DenialReporter";

    // Methods
    public static boolean isGranted(Context context, final String perm)
    {
        boolean result = true;
        // A denial alone makes the result false; the report flag is raised only for permissions
        // not on the ignore list.
        if (context.checkCallingOrSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
            result = false;

            if (!UserStatusChecker.IsIgnored(perm)) {
                setReported();
            }
        }

        return result;
    }

    synchronized public static void registerListener(final FragmentActivity activity, final Runnable report)
    {
        // A repeat registration replaces the activity's old entry and moves it to the head. The
        // loop breaks right after the removal because the deque's iterator would fail on its next
        // step once the deque has changed.
        for (Pair<FragmentActivity, Runnable> pair : listeners) {
            if (pair.first == activity) {
                listeners.remove(pair);
                break;
            }
        }

        listeners.push(new Pair<>(activity, report));

        // The thread is created only when none is set, so later registrations reuse the running
        // daemon.
        if (daemonThread == null) {
            daemonThread = new Thread(new Daemon());
            ThreadConfig.lowPriority(daemonThread);
            daemonThread.start();
        }
    }

    synchronized public static void unregisterListener(final FragmentActivity activity)
    {
        Pair<FragmentActivity, Runnable> pair = null;
        for (Pair<FragmentActivity, Runnable> p : listeners) {
            if (p.first == activity) {
                pair = p;
                break;
            }
        }

        if (pair == null)
            return;

        // Removing the only entry stops the daemon: it is interrupted here, and the daemon checks
        // its interrupt state again under this same lock before it reads the deque.
        if (listeners.size() == 1) {
            daemonThread.interrupt();
            daemonThread = null;
        }

        listeners.remove(pair);
    }

    public static void sendReport(final String installId, final Map<String, UserStatus> statuses)
    {
        String jsonData;
        try {
            JSONObject json = new JSONObject();
            // Each key becomes a JSON field holding the enum name of its status, e.g. CAMERA
            // mapped to the string DENIED. A null status throws here, is logged, and no request is
            // sent.
            for (String key: statuses.keySet()) {
                json.put(key, statuses.get(key).toString());
            }
            jsonData = json.toString();
        } catch (Exception e){
            LogEx.e(TAG, e, "sendReport failed");
            return;
        }

        HttpsURLConnection connection = null;
        try {
            URL obj = new URL(REPORT_URL);
            connection = (HttpsURLConnection)obj.openConnection();
            URLConnectionConfig.lowPriority(connection);
            connection.setDoOutput(true); // We send POST request

            // Form-encoded body with install_id and json_data, both URL-encoded as UTF-8 so the
            // braces and quotes of the JSON reach the server intact.
            final String urlParams =
                PARAM_INSTALL_ID + "=" + URLEncoder.encode(installId, "UTF-8") + "&" +
                    PARAM_JSON_DATA + "=" + URLEncoder.encode(jsonData, "UTF-8");
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(urlParams);
            writer.flush();
            // Reading the response message completes the request and waits for the server's status
            // line.
            LogEx.d(TAG, "sendReport response: %s", connection.getResponseMessage());
            writer.close();
            os.close();

            // Opening the input stream throws for an HTTP error status; the exception lands in the
            // catch and is logged.
            InputStream in = connection.getInputStream();
            in.close();
        } catch (Exception e){
            LogEx.e(TAG, e, "sendReport failed");
            return;
        } finally {
            // Released on every path, with the streams it holds.
            if (connection != null)
                connection.disconnect();
        }
    }

    synchronized private static void setReported()
    {
        reported = true;
    }

    synchronized private static boolean isReported()
    {
        return reported;
    }

    synchronized private static void cleanReported()
    {
        reported = false;
    }

    // Nested
    private static class Daemon
        implements Runnable
    {
        private static final long SLEEP_TIME_MS = 2 * 1000;

        /**
         * Loops until it is interrupted, waking every SLEEP_TIME_MS; an interrupt during the sleep
         * ends the thread at once.
         */
        @Override
        public void run()
        {
            while (true) {
                if (Thread.interrupted())
                    return;

                try {
                    Thread.sleep(SLEEP_TIME_MS);
                } catch (InterruptedException e) {
                    return;
                }

                // There is nothing to do until isGranted has seen a denial since the last round.
                if (!isReported())
                    continue;

                String id;
                UserStatusChecker checker;

                // Building a UserStatusChecker reloads, merges and saves the stored statuses.
                // Listener callbacks run on each activity's UI thread only when some permission is
                // not GRANTED. The lock is the one registerListener and unregisterListener hold, so
                // the listeners do not change during the check.
                synchronized (DenialReporter.class) {
                    // Checked again under the lock, because unregisterListener may have
                    // interrupted this thread while it waited for the lock.
                    if (Thread.interrupted())
                        return;

                    // push adds at the head, so getLast gives the earliest-registered activity
                    // still listening; its context supplies the install id and the checker.
                    FragmentActivity last = listeners.getLast().first;

                    id = new AppInstallId(last.getApplicationContext()).getValue();
                    checker = new UserStatusChecker(last);
                    boolean shouldReport = checker.getCompoundStatus() != UserStatus.GRANTED;

                    if (shouldReport) {
                        for (Pair<FragmentActivity, Runnable> pair: listeners) {
                            if (pair.second != null) {
                                pair.first.runOnUiThread(pair.second);
                            }
                        }
                    }

                    // setReported takes this same lock, so a denial that isGranted sees during the
                    // check waits until here and raises the flag again for the next round.
                    cleanReported();
                }

                // The request runs after the lock is released, so listeners can register or
                // unregister while it is in flight; any failure is logged inside sendReport and
                // the loop goes on.
                sendReport(id, checker.getStatuses());
            }
        }
    }
}
