/*
 * Hands purchase SMS messages to the device's messaging app instead of sending them directly. Init
 * stores the activity that CreateMessage later uses to open a prefilled compose screen, so Init
 * must run first; availability and the last status are fixed answers.
 */
package com.selvotro.warspear;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.selvotro.interfaces.PurchaseInterfaceSMSSender;

public class SmsSender implements PurchaseInterfaceSMSSender {
    private static final String TAG = "SmsSender";

    /**
     * Set only by Init and used by CreateMessage to start the compose screen.
     */
    private Activity mActivity;

    public void Init(Activity activity) {
        mActivity = activity;
    }

    public void Destroy() {
    }

    public boolean IsServiceAvailable() {
        return true;
    }

    public void CreateMessage(String messageText, String destinationNumber) {
        Log.i(TAG, "Creating SMS (" + messageText + ") for " + destinationNumber);

        //Opens the messaging app with the recipient and the message text prefilled.
        String uriTxt = "smsto:" + destinationNumber;
        // ACTION_SENDTO with an smsto: URI targets messaging apps; for example, destination 1234
        // gives "smsto:1234".
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(uriTxt));
        i.putExtra("sms_body", messageText);
        i.putExtra("compose_mode", true);
        i.putExtra("exit_on_sent", true);
        // This only opens the compose screen and the user sends the message, so no delivery result
        // returns here.
        mActivity.startActivity(i);
    }

    public void Send(String messageText, String destinationNumber) {
    }

    public int GetLastSmsStatus() {
        return 1;
    }
}
