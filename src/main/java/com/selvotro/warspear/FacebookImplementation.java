/*
 * Bridges the Facebook Android SDK to the game's native layer. Init stores the activity, sets the
 * app ID and client token, and registers LoginCallback on a shared CallbackManager. The activity
 * must pass its results to HandleActivityResult so that login, invite and share results reach
 * their callbacks. Each outcome is wrapped in a FacebookNativeEvent and posted to the render
 * thread, where NativeOnFacebookActionResult hands a result code and message to native code.
 * mRequestedPermissions collects every permission asked for until Logout clears it, and each login
 * request asks for the whole set. Init must run before the methods that use the activity or the
 * callback manager.
 */
package com.selvotro.warspear;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.selvotro.interfaces.IActivityWithRenderThread;
import com.selvotro.interfaces.IUserPlugin;
import com.selvotro.utils.ErrorReporter;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.gamingservices.GameRequestDialog;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.util.Objects;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * IUserPlugin implementation that adapts FB Android SDK functions to IUserPlugin model
 * Includes class for Facebook SDK callbacks
 */
public final class FacebookImplementation implements IUserPlugin {

    /**
     * Log tag used by the dialog callbacks and by the likes query.
     */
    private final String TAG;

    // Activity reference and callback interface
    private FragmentActivity mActivity;
    /**
     * The activity from Init cast to IActivityWithRenderThread; every result event is posted
     * through it, so that activity must implement the interface or the cast throws
     * ClassCastException.
     */
    private IActivityWithRenderThread mCallbackInterface;

    /**
     * Receives activity results through HandleActivityResult and dispatches them to the login,
     * invite and share callbacks registered on it.
     */
    private CallbackManager mCallbackManager;

    /**
     * Kept so RequestExtraPermissionsCallback can register it again after a one-off permission
     * request has taken its place.
     */
    private LoginCallback mLoginCallback;
    /**
     * Created on the first invite and reused afterwards, so its callback is registered only once.
     */
    private GameRequestDialog mInviteFriendsDialog;

    /**
     * Written by onLikesResponse during the blocking request in UserLikesPage and read right
     * after; being static, it is shared by all instances.
     */
    private static volatile boolean likesPage = false;

    /**
     * Application permissions for Facebook authorization
     */
    @NonNull
    private static final List<String> PERMISSIONS =
            Collections.singletonList("email");

    /**
     * Set of requested permissions which user has or had granted or/and denied
     */
    @NonNull
    private final Set<String> mRequestedPermissions;

    public FacebookImplementation() {
        TAG = "Facebook";

        mRequestedPermissions = new HashSet<>();
    }

    /**
     * Initializes Facebook SDK with application ID
     *
     * @param appId Facebook application ID
     */
    @Override
    public void Init(final FragmentActivity activity, final String appId) {
        // Delegates with an empty client token.
        Init(activity, appId, "");
    }

    @Override
    public void Init(final FragmentActivity activity, final String appId, final String clientToken) {
        mActivity = activity;
        mCallbackInterface = (IActivityWithRenderThread)activity;

        FacebookSdk.setApplicationId(appId);
        FacebookSdk.setClientToken(clientToken);

        // A fresh manager per Init call; callbacks registered on an earlier manager no longer
        // receive results, since HandleActivityResult uses this field.
        mCallbackManager = CallbackManager.Factory.create();
        InitLoginListener();
    }

    private void InitLoginListener() {
        mLoginCallback = new LoginCallback();

        // From here on, login results arriving through mCallbackManager go to mLoginCallback.
        LoginManager.getInstance().registerCallback(mCallbackManager, mLoginCallback);
    }

    private void InitInviteFriendsDialog() {
        mInviteFriendsDialog = new GameRequestDialog(mActivity);

        mInviteFriendsDialog.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                // A missing result or request id is treated like a cancel and reported with code
                // 5.
                if (result != null && result.getRequestId() != null) {
                    // Builds the request id followed by each recipient, comma separated; for
                    // example, id 123 sent to a and b gives 123,a,b, reported with code 4.
                    StringBuilder sb = new StringBuilder(result.getRequestId());
                    List<String> users = result.getRequestRecipients();

                    for(int i = 0; i < users.size(); i++){
                        sb.append(',');
                        sb.append(users.get(i));
                    }

                    mCallbackInterface.runOnRenderThread(new FacebookNativeEvent(4, sb.toString()));
                } else {
                    mCallbackInterface.runOnRenderThread(new FacebookNativeEvent(5, ""));
                }
            }

            @Override
            public void onCancel() {
                mCallbackInterface.runOnRenderThread(new FacebookNativeEvent(5, ""));
            }

            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, "Request dialog error: " + error.getMessage());
                mCallbackInterface.runOnRenderThread(new FacebookNativeEvent(5, ""));
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    public void Login() {
        // Any existing session is dropped first, and Logout also empties mRequestedPermissions, so
        // a fresh Login asks only for PERMISSIONS.
        if (IsLoggedIn()) {
            Logout();
        }

        // Starts the SDK login; the outcome arrives later in LoginCallback through
        // HandleActivityResult.
        RequestPermissions(PERMISSIONS);
    }

    /**
     * Empty: no request is made and no event is posted.
     */
    @Override
    public void RequestUserName(){

    }

    /** {@inheritDoc} */
    @Override
    public void Logout() {
        LoginManager.getInstance().logOut();
        ClearRequestedPermissions();
    }

    /** {@inheritDoc} */
    @Override
    public boolean IsLoggedIn() {
        // Counts as logged in whenever the SDK holds a current access token, whatever permissions
        // it carries.
        return (AccessToken.getCurrentAccessToken() != null);
    }

    /** {@inheritDoc} */
    @NonNull
    @Override
    public String GetToken() {
        if (!IsLoggedIn())
            return "";

        // The catch returns an empty string if the token is gone by the time it is read, or on any
        // other failure, so the NonNull contract holds.
        try {
            return Objects.requireNonNull(AccessToken.getCurrentAccessToken()).getToken();

        } catch (Exception e) {
            return "";
        }
    }

    /** {@inheritDoc} */
    @NonNull
    @Override
    public String GetUserId() {
        if (!IsLoggedIn())
            return "";

        try {
            // If no current profile is set, requireNonNull throws and the catch returns an empty
            // string.
            return Objects.requireNonNull(Profile.getCurrentProfile()).getId();

        } catch (Exception e) {
            return "";
        }
    }

    /** {@inheritDoc} */
    @NonNull
    @Override
    public String GetUserName() {
        if (!IsLoggedIn())
            return "";

        try {
            // Same fallback as GetUserId: a missing profile yields an empty name.
            return Objects.requireNonNull(Profile.getCurrentProfile()).getName();

        } catch (Exception e) {
            return "";
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean HandleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Returns true when the manager recognised the request code; if the activity does not call
        // this, no login, invite or share callback fires.
        return mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /** {@inheritDoc} */
    @Override
    public void OnPause(final FragmentActivity activity) {
        //No need to use this method in context of Facebook
    }

    /** {@inheritDoc} */
    @Override
    public void OnResume(final FragmentActivity activity) {
        //No need to use this method in context of Facebook
    }

    /** {@inheritDoc} */
    @Override
    public void InviteFriends() {
        // Does nothing when logged out, and no event is posted.
        if (!IsLoggedIn())
            return;

        // Deferred so it can run either now or after user_friends has been granted.
        Runnable showFriendsDialog = () -> {
            if (mInviteFriendsDialog == null) {
                InitInviteFriendsDialog();
            }

            // Invites only friends who do not use the app yet.
            GameRequestContent gameRequestContent = new GameRequestContent.Builder()
                    .setTitle("Warspear Online")
                    .setMessage("Warspear Online")
                    .setFilters(GameRequestContent.Filters.APP_NON_USERS)
                    .build();

            mInviteFriendsDialog.show(gameRequestContent);
        };

        final List<String> permission = Collections.singletonList("user_friends");
        // Without user_friends, the dialog waits for a permission request;
        // RequestExtraPermissionsCallback runs it only on success, so a cancel or error shows
        // nothing and posts no event.
        if (!HasGrantedPermissions(permission)) {
            RequestExtraPermissionsCallback callback = new RequestExtraPermissionsCallback();
            callback.SetOnSuccessAction(showFriendsDialog);

            // Takes the place of mLoginCallback for this one login result; the extra callback
            // restores mLoginCallback itself.
            LoginManager.getInstance().registerCallback(mCallbackManager, callback);
            // Asks for user_friends together with every permission requested before.
            RequestPermissions(permission);
        } else {
            showFriendsDialog.run();
        }
    }

    /**
     * Checks if current user likes the given page in Facebook
     *
     * @param pageId FB page ID
     * @return true if user likes the page, false otherwise
     */
    @Override
    public boolean UserLikesPage(final String pageId) {
        if (!IsLoggedIn()) {
            return false;
        }

        final List<String> permission = Collections.singletonList("user_likes");
        // The first call without user_likes starts a permission request and returns false; the
        // caller has to ask again once it is granted.
        if (!HasGrantedPermissions(permission)) {
            LoginManager.getInstance().registerCallback(mCallbackManager, new RequestExtraPermissionsCallback());
            RequestPermissions(permission);
            return false;
        }

        // Reset first so that a failed or unparsable response leaves the answer false.
        likesPage = false;
        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                "me/likes/" + pageId, null, HttpMethod.GET, this::onLikesResponse);
        // executeAndWait performs the request on the calling thread and runs onLikesResponse
        // before returning, so the caller blocks until the response arrives.
        request.executeAndWait();

        return likesPage;
    }

    private void onLikesResponse(GraphResponse response) {
        try {
            // A non-empty data array means the page is among the user's likes; a missing body or
            // field throws, and the exception is only logged.
            likesPage = Objects.requireNonNull(response.getJSONObject()).getJSONArray("data").length() > 0;
        } catch (Exception e) {
            Log.d(TAG, "JSON error", e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void OpenPage(final String pageId) {
        Uri targetUri;

        try {
            // Throws NameNotFoundException when the package is not installed, which selects the
            // web URL instead.
            mActivity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            targetUri = Uri.parse("fb://page/" + pageId);

        } catch (PackageManager.NameNotFoundException e) {
            targetUri = Uri.parse("https://facebook.com/" + pageId);
        }

        final Intent openPageIntent = new Intent(Intent.ACTION_VIEW, targetUri);
        mActivity.startActivity(openPageIntent);
    }

    /** {@inheritDoc} */
    @Override
    public void Share(final String name, final String caption, final String description,
                      final String url) {
        // Returns without posting any event when the SDK cannot show a link share dialog.
        if (!ShareDialog.canShow(ShareLinkContent.class)) {
            return;
        }

        // A new dialog per call, each with its own callback on the shared manager.
        final ShareDialog shareDialog = new ShareDialog(mActivity);
        shareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result shareResult) {
                final String postId = shareResult.getPostId();
                // A successful share reports code 7 with the post id; when the id is null or empty
                // it still reports 7, with an empty message, and files an error report.
                if (postId != null && !postId.isEmpty()) {
                    mCallbackInterface.runOnRenderThread(new FacebookNativeEvent(7, shareResult.getPostId()));
                } else {
                    mCallbackInterface.runOnRenderThread(new FacebookNativeEvent(7, ""));
                    ErrorReporter.report("FB: null or empty postId");
                }
            }

            @Override
            public void onCancel() {
                // Cancel and error both report code 8 with an empty message; errors are also
                // logged.
                mCallbackInterface.runOnRenderThread(new FacebookNativeEvent(8,""));
            }

            @Override
            public void onError(FacebookException error) {
                Log.e(TAG,"Share error: " + error.getMessage());
                mCallbackInterface.runOnRenderThread(new FacebookNativeEvent(8,""));
            }
        });

        final ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url)).build();

        // Shows the link in FEED mode.
        shareDialog.show(shareLinkContent, ShareDialog.Mode.FEED);
    }

    /** {@inheritDoc} */
    @Override
    public void HandleAcceptedRequests(final String userId) {
        // Passes the given user id to native code with code 6, on the render thread.
        mCallbackInterface.runOnRenderThread(new FacebookNativeEvent(6, userId));
    }

    /**
     * Requests permissions provided in arguments.
     *
     * @param permissions Collection of requested permissions
     */
    private void RequestPermissions(@NonNull final Collection<String> permissions) {
        // Adds the new permissions to the collected set, and the login call below asks for the
        // whole set; for example, email followed later by user_likes requests both.
        if (!mRequestedPermissions.containsAll(permissions)) {
            mRequestedPermissions.addAll(permissions);
        }

        LoginManager.getInstance().logInWithReadPermissions(mActivity, mRequestedPermissions);
    }

    /**
     * After logout we should delete all previously requested permissions.
     */
    private void ClearRequestedPermissions() {
        mRequestedPermissions.clear();
    }

    /**
     * Checks if user do grant necessary permissions.
     *
     * @param permissions Collection of requested permissions
     * @return True - if user do grant provided permissions, otherwise - false
     */
    private boolean HasGrantedPermissions(@NonNull final Collection<String> permissions) {
        // Without a token, no permission counts as granted.
        if (AccessToken.getCurrentAccessToken() == null) {
            return false;
        }

        // True only if every listed permission is on the current token; an empty collection gives
        // true.
        return AccessToken.getCurrentAccessToken().getPermissions().containsAll(permissions);
    }

    /***
     * Reports the result of a Facebook action to native code
     * @param resultCode - integer code of action result
     * @param message - result message or data, may be empty
     */
    public static native void NativeOnFacebookActionResult(int resultCode, String message);

    /*******************************************************************************
     * HELPER CLASSES
     ******************************************************************************/

    /*
     * Facebook SDK callback for login results.
     */
    private class LoginCallback implements FacebookCallback<LoginResult> {
        /** {@inheritDoc} */
        @Override
        public void onSuccess(LoginResult loginResult) {
            // SDK success alone is not enough: every permission asked for, including email, must
            // be on the token, or the login is treated as failed.
            if (HasGrantedPermissions(mRequestedPermissions)) {
                LoginSucceed();
                return;
            }

            LoginFailed();
        }

        /** {@inheritDoc} */
        @Override
        public void onCancel() {
            // A cancelled prompt still counts as success when an existing session already holds
            // all requested permissions.
            if (IsLoggedIn() && HasGrantedPermissions(mRequestedPermissions)) {
                LoginSucceed();
                return;
            }
            LoginFailed();
        }

        /** {@inheritDoc} */
        @Override
        public void onError(FacebookException exception) {
            LoginFailed();
        }

        private void LoginSucceed() {
            // Code 1 signals a successful login.
            mCallbackInterface.runOnRenderThread(new FacebookNativeEvent(1, "Facebook logged in"));
        }

        private void LoginFailed() {
            // Code 0 signals failure; a session lacking the required permissions is logged out,
            // which also clears the requested set.
            mCallbackInterface.runOnRenderThread(new FacebookNativeEvent(0, "Facebook login failed"));
            if (IsLoggedIn()) {
                Logout();
            }
        }
    }

    /**
     * One-off login callback for extra permission requests: on success it reports code 1 and runs
     * the optional action, and in every outcome it registers mLoginCallback again so later logins
     * are handled normally.
     */
    private class RequestExtraPermissionsCallback implements FacebookCallback<LoginResult> {
        private Runnable mOnSuccessAction;

        public void SetOnSuccessAction(@NonNull Runnable action) {
            mOnSuccessAction = action;
        }

        @Override
        public void onSuccess(LoginResult result) {
            mCallbackInterface.runOnRenderThread(new FacebookNativeEvent(1, "Facebook permissions updated"));

            if (mOnSuccessAction != null) {
                mOnSuccessAction.run();
            }

            // Restored after the action so the next login result goes to LoginCallback again.
            LoginManager.getInstance().registerCallback(mCallbackManager, mLoginCallback);
        }

        @Override
        public void onCancel() {
            LoginManager.getInstance().registerCallback(mCallbackManager, mLoginCallback);
        }

        @Override
        public void onError(FacebookException exception) {
            LoginManager.getInstance().registerCallback(mCallbackManager, mLoginCallback);
        }
    }

    /**
     * Carries a result code and message to native code; it is posted through runOnRenderThread, so
     * the native call happens on the render thread.
     */
    private static class FacebookNativeEvent implements Runnable {

        private final int mResult;
        private final String mMessage;

        FacebookNativeEvent(final int result, final String message) {
            mResult = result;
            mMessage = message;
        }

        @Override
        public void run() {
            NativeOnFacebookActionResult(mResult, mMessage);
        }
    }
}
