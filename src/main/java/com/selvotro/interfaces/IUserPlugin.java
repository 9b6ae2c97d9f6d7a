/*
 * Declares a social login plugin: Init with an app id, log in and out, read the token, user id and
 * name, open pages, share links, invite friends and handle accepted request ids, with OnResume and
 * OnPause hooks and activity-result forwarding that returns a boolean. The ACTION_RESULT constants
 * are nine distinct codes, 0 through 8, for the outcomes of login, logout, name lookup, invites
 * and sharing.
 */
package com.selvotro.interfaces;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

public interface IUserPlugin {
    /**
     *
     * @param _app_id Id of the app
     */
    void Init(FragmentActivity parent, String _app_id);
    /**
     * Overload of Init that also takes a certificate signature hash string.
     */
    void Init(FragmentActivity parent, String _app_id, String _certificate_signature_hash);

    String GetToken();

    String GetUserId();
    String GetUserName();

    boolean IsLoggedIn();

    void OnResume(FragmentActivity parent);

    void OnPause(FragmentActivity parent);

    void Login();

    void Logout();

    void RequestUserName();

    void OpenPage(String page_id);

    void Share(String lnk, String caption, String description, String image_url);

    void InviteFriends();

    boolean UserLikesPage(String page_id);

    void HandleAcceptedRequests(String request_ids);

    boolean HandleActivityResult(int requestCode, int resultCode, Intent data);

    static final int ACTION_RESULT_LOGIN_FAILED = 0;
    static final int ACTION_RESULT_LOGIN_SUCCEED = 1;
    static final int ACTION_RESULT_LOGOUT_SUCCEED = 2;
    static final int ACTION_RESULT_RECEIVED_USER_NAME = 3;
    static final int ACTION_RESULT_INVITE_SENT = 4;
    static final int ACTION_RESULT_INVITE_FAILED = 5;
    static final int ACTION_RESULT_INVITE_ACCEPTED = 6;
    static final int ACTION_RESULT_SHARE_COMPLETED = 7;
    static final int ACTION_RESULT_SHARE_FAILED = 8;
}
