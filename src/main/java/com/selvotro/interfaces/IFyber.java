package com.selvotro.interfaces;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

public interface IFyber {
    void configure(String userId, String securityToken);
    void show(FragmentActivity parent, String placementId, boolean showWithCloseButton);

    /**
     * The boolean tells the activity whether this plugin handled the result.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
