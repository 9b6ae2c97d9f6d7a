/*
 * Lets the user send an error report: a tap on the send button swaps the edit layout for a
 * progress layout, and a worker thread gathers the game log, the saved logcat file or live logcat
 * output, any saved Java exception dump and the first crash dump file, then posts them as a
 * multipart form to a URL taken from string resources. Afterwards the worker deletes crash dumps
 * and the logcat file and sends SEND_SUCCESS or SEND_FAILURE to a main-looper handler, which shows
 * the matching message and the OK button. The state field moves from idle to sending to done and
 * decides which taps and back presses count.
 */
package com.selvotro.warspear;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.selvotro.utils.SafeFile;
import com.selvotro.utils.SysServiceHelper;
import com.selvotro.utils.workarounds.Workarounds;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class PostMessage extends FragmentActivity implements View.OnClickListener {

    // values for message
    private final static String TAG = "PostMessage";

    /**
     * Set in the static block from the system property; used to set the logcat section apart
     * inside the game log field.
     */
    private final static String LINE_SEPARATOR;

    /**
     * Message.what codes the worker sends to ResultHandler.
     */
    private final static int SEND_SUCCESS = 0;
    private final static int SEND_FAILURE = 1;


    private enum ReportState {STATE_IDLE, STATE_SENDING, STATE_DONE};
    /**
     * Reset to idle in onCreate, set to sending by the send tap and to done by the worker just
     * before it posts the result.
     */
    private ReportState state = ReportState.STATE_IDLE;

    /**
     * Bound to the main looper, so handleMessage touches views on the UI thread although the
     * worker sends the message; the weak reference means a result arriving after the activity is
     * gone is dropped. Any other what value only hides the wait text and shows OK.
     */
    static class ResultHandler extends Handler {
        private final WeakReference<PostMessage> mActivity;
        ResultHandler(PostMessage activity) {
            super(Looper.getMainLooper());
            mActivity = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            PostMessage activity = mActivity.get();
            if (activity != null) {
                activity.findViewById(R.id.send_post_info_wait).setVisibility(View.GONE);
                final Button bOk = (Button) activity.findViewById(R.id.send_post_ok);
                bOk.setVisibility(View.VISIBLE);
                switch (msg.what) {
                    case SEND_SUCCESS:
                        activity.findViewById(R.id.send_post_info_success).setVisibility(View.VISIBLE);
                        break;
                    case SEND_FAILURE:
                        activity.findViewById(R.id.send_post_info_fail).setVisibility(View.VISIBLE);
                        break;
                }
            }
        }
    }

    private ResultHandler report = null;


    private com.selvotro.mobiledragon.Utils mUtils;
    // values for the multipart report request
    private static final int maxBufSize = 65536;
    private static final String hyphens = "--";
    /**
     * Sent both in the Content-Type header and before every part, so the two uses must match.
     */
    private static final String boundary = "4oXohitsola657Awl73oSsa329tupsavenS64";
    /**
     * Files in the files directory with this ending are uploaded (the first found) and all deleted
     * after sending.
     */
    private static final String dumpExtension = ".dmp";
    private static final String lineEnd = "\r\n";

    static {
        Workarounds.ENABLE();
        LINE_SEPARATOR = System.getProperty("line.separator");
    }

  /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Workarounds.ENABLE();
        super.onCreate(savedInstanceState);
        state = ReportState.STATE_IDLE;
      
        // Created before any worker thread can exist, so the worker always has a handler to post
        // to.
        report = new ResultHandler(this);
        mUtils = new com.selvotro.mobiledragon.Utils(this);
        setContentView(R.layout.postmessage);
        findViewById(R.id.send_post_error).setOnClickListener(this);
        findViewById(R.id.send_post_ok).setOnClickListener(this);
    }
    
    // onClick for buttons handling
    @Override
    public void onClick(View v) {
        // Sending only from idle keeps repeated taps from starting a second upload.
        if (v == findViewById(R.id.send_post_error) && state == ReportState.STATE_IDLE) {
            (findViewById(R.id.send_post_layout_edit)).setVisibility(View.GONE);
            (findViewById(R.id.send_post_layout_end)).setVisibility(View.VISIBLE);
            state = ReportState.STATE_SENDING;
            final EditText etUsertext = (EditText) findViewById(R.id.send_post_text);
            // Without the input method service there is no keyboard to hide, and the report is
            // sent anyway.
            final @Nullable InputMethodManager imm = SysServiceHelper.getInputMethodManager(getApplicationContext());
            // Without the input method service there is no keyboard to hide; the report is sent
            // all the same.
            if (imm != null)
                imm.hideSoftInputFromWindow(etUsertext.getWindowToken(), 0);

            final String userText = etUsertext.getText().toString();

            final String version = Utils.getApplicationVersion();
            // Keeps only the language part, e.g. "en_US" gives "en", and "de" stays "de".
            final String locale = Locale.getDefault().toString().split("_")[0];

            final String device_id = com.selvotro.mobiledragon.Utils.getDeviceID2(this);
            // Only the path is taken here; sendReport reads the file on the worker thread.
            final String warspearlog = new SafeFile(mUtils.getFilesDirectoryPath(), Consts.GAMELOG_FILE).getAbsolutePath();
            
            // File reads and the HTTP request run off the UI thread.
            new Thread() {
                  public void run() {
                      // reading logcat.txt contents or, if the file does not exist, a standard logcat output
                      final SafeFile logcatFile = new SafeFile(PostMessage.this.getFilesDir(), com.selvotro.mobiledragon.Utils.LOGCAT_FILE);
                      final String logcatOutput;
                      if (logcatFile.exists())
                          logcatOutput = Utils.getFileAsString(logcatFile.getAbsolutePath());
                      else
                          logcatOutput = com.selvotro.mobiledragon.Utils.collectLogcat(com.selvotro.mobiledragon.Utils.MAX_LOG_MESSAGE_LENGTH, null).toString();
                      // The Java dump is appended after the logcat text and deleted by the helper
                      // that reads it.
                      final String logcat = logcatOutput + getJavaErrorToLogAndRemoveIt();

                      // sending collected data to a server side
                      final int retCode = sendReport(userText, warspearlog, findDumpFile(), version, locale, device_id, logcat)
                              ? SEND_SUCCESS : SEND_FAILURE;
                      // Runs whether or not the upload succeeded, so crash dumps are deleted
                      // either way.
                      removeGarbageFiles();
                      // Set before the message is sent, so a tap on OK is accepted as soon as the
                      // button is visible.
                      state = ReportState.STATE_DONE;
                      report.sendEmptyMessage(retCode);
                      // deleting the logcat file
                      if (logcatFile.exists())
                      {
                          if( !logcatFile.delete())
                              Log.e(TAG, "Cannot delete file " + logcatFile.getAbsolutePath());
                      }
                  }
            }.start();
    }
      // OK only finishes the activity once sending is done.
      if(v == findViewById(R.id.send_post_ok)
              && state == ReportState.STATE_DONE) {
          setResult(RESULT_OK);
          finish();
      }
    }

    // function for adding a text field to a multipart form
    private static void sendPostVar(DataOutputStream out, String name,
            String value) throws IOException {
        // Each part is delimiter line, header, blank line, UTF-8 value, CRLF; writeBytes keeps
        // only the low byte of each char, so name must be ASCII.
        out.writeBytes(hyphens + boundary + lineEnd);
        out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\""
                + lineEnd);
        out.writeBytes(lineEnd);
        out.write(value.getBytes("UTF-8"));
        out.writeBytes(lineEnd);
    }

    // function for adding a file to a form (as input type="file")
    private static void sendPostFile(DataOutputStream out, String name,
            String filename) throws IOException {
        // An empty path still writes an empty part, so the form always carries the crash dump
        // field.
        if (filename.isEmpty()) {
            out.writeBytes(hyphens + boundary + lineEnd);
            out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + lineEnd);
            out.writeBytes(lineEnd);
            out.writeBytes(lineEnd);
        }
        else {
            try (FileInputStream fis = new FileInputStream(filename)) {
                out.writeBytes(hyphens + boundary + lineEnd);
                out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + lineEnd);
                out.writeBytes("Content-Type: application/octet-stream" + lineEnd);
                out.writeBytes(lineEnd);

                int bufferSize, bytesRead;
                // Chunks are min(available, buffer size): for a 100000-byte file, 65536 bytes are
                // sent, then 34464, then available is 0, read returns 0 and the loop ends.
                bufferSize = Math.min(fis.available(), maxBufSize);
                byte[] buffer = new byte[bufferSize];
                bytesRead = fis.read(buffer, 0, bufferSize);
                while (bytesRead > 0) {
                    out.write(buffer, 0, bytesRead);
                    bufferSize = Math.min(fis.available(), buffer.length);
                    bytesRead = fis.read(buffer, 0, bufferSize);
                }
                out.writeBytes(lineEnd);
            } catch (FileNotFoundException fnfEx) {
                Log.e(TAG, "sendPostFile: exception: " + fnfEx.getMessage());
                out.writeBytes(hyphens + boundary + lineEnd);
                out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + lineEnd);
                out.writeBytes(lineEnd);
                out.writeBytes(lineEnd);
            }
        }
    }
    
    // function to choose URL that fits for the version
    private String getErrorUrl() {
        // Resources are looked up by name at run time, preferring post_error_url and falling back
        // to post_error_url_default; with neither, the empty URL makes new URL throw, so
        // sendReport returns false.
        String url = "";
        int error_url_id = getResources().getIdentifier("post_error_url", "string", getPackageName());
        if (error_url_id != 0) {
            url = getResources().getString(error_url_id);
        }
        else {
            error_url_id = getResources().getIdentifier("post_error_url_default", "string", getPackageName());
            if (error_url_id != 0)
                url = getResources().getString(error_url_id);
        }
        return url;
    }
    
    private boolean sendReport(String userText, String warspearlog, String garbageFile, String version, String locale, String device_id, String logcatFile) {
        int response;
        HttpURLConnection connection = null;
        try {
            // Read before the connection opens; its text becomes the start of the game log field.
            String warspearlogBuilder = Utils.getFileAsString(warspearlog);
            String urlpost = getErrorUrl();
            connection = (HttpURLConnection) new URL(urlpost).openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type","multipart/form-data;boundary=" + boundary);
            String userAgentStr = "Warspear Online/" + version + " (Android)";
            connection.setRequestProperty("User-Agent", userAgentStr);
            connection.setRequestProperty("X-Platform", "Android");
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            // Text fields go in fixed order, with the crash dump file part last.
            sendPostVar(out, Consts.POST_ERROR_USER_TEXT, userText);
            sendPostVar(out, Consts.POST_ERROR_VERSION, version);
            sendPostVar(out, Consts.POST_ERROR_LOCALE, locale);
            sendPostVar(out, Consts.POST_ERROR_DEVICE_ID, device_id);

            StringBuilder dump_string = new StringBuilder().append(warspearlogBuilder);
            // The logcat text is added under a heading after two separators only when it is
            // non-empty.
            if (logcatFile != null && !logcatFile.isEmpty())
            {
                dump_string.append(LINE_SEPARATOR).append(LINE_SEPARATOR).append("Logcat dump: ").append(LINE_SEPARATOR).append(logcatFile);
            }

            sendPostVar(out, Consts.POST_ERROR_GAMELOG, dump_string.toString());
            sendPostFile(out, Consts.POST_ERROR_CRASHDUMP, garbageFile);
            // Closing delimiter ("--" on both sides of the boundary) ends the multipart body.
            out.writeBytes(hyphens + boundary + hyphens + lineEnd);
            // Sends the request and blocks until the server answers.
            response = connection.getResponseCode();
            Log.d(TAG, "response: " + response
                  + " " + connection.getResponseMessage());
            out.flush();
            out.close();
        } catch (IOException ioex) {
            Log.e(TAG, "sendReport: I/O exception: " + ioex.getMessage());
            return false;
        } catch(Exception ex) {
            Log.e(TAG, "sendReport: exception: " + ex.getMessage());
            return false;
        } finally {
            // Released on every path, a failed write or response included.
            if (connection != null)
                connection.disconnect();
        }
        // Only HTTP 200 counts as success; any other status gives false.
        return (response == HttpURLConnection.HTTP_OK);
    }
    
    // disable "back" button during report sending
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent msg ) {
        // Only the back key is swallowed, and only while sending; other keys and states pass
        // through.
        if(state == ReportState.STATE_SENDING) {
               if(keyCode == KeyEvent.KEYCODE_BACK)
               return true;
        }
        return super.onKeyDown(keyCode, msg);
    }

    /**
     * Returns the first matching name in the order list gives, or "" when none exists or the
     * directory cannot be listed.
     */
    private String findDumpFile() {
        SafeFile dir = new SafeFile(mUtils.getFilesDirectoryPath());
        String[] children = dir.list();
        if (children != null) {
            for (String child : children) {
                if (child.endsWith(dumpExtension)) {
                    SafeFile file = new SafeFile(dir, child);
                    return file.getAbsolutePath();
                }
            }
        }
        return "";
    }
    
    /**
     * Deletes every matching file; a failed delete is logged and the loop goes on.
     */
    private void removeGarbageFiles() {
        SafeFile dir = new SafeFile(mUtils.getFilesDirectoryPath());
        String[] children = dir.list();
        if (children != null) {
            for (String child : children) {
                if (child.endsWith(dumpExtension)) {
                    SafeFile file = new SafeFile(dir, child);
                    if(!file.delete())
                        Log.e(TAG, "Cannot delete file " + file.getAbsolutePath());
                }
            }
        }
    }
    
    // reads the saved Java exception dump, if any, and deletes it
    private String getJavaErrorToLogAndRemoveIt() {
        // Stays "" when no dump exists; deleting the dump after reading keeps a later report from
        // sending it again.
        String return_str = "";
        SafeFile file = new SafeFile(this.getFilesDir(), "warspear_javadump.txt");
        if( file.exists() ) {
            return_str = Utils.getFileAsString(file.getAbsolutePath());
            if(!file.delete())
                Log.e(TAG, "Cannot delete file " + file.getAbsolutePath());
        }
        return return_str;
    }
}
