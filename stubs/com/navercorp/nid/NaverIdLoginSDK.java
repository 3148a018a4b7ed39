// Stand-in for Naver login's NaverIdLoginSDK: signs the user in with Naver. There is no Naver app or
// account here, so authenticate fails, unless a test has handed it a token with
// setNextAccessToken(token): the next authenticate then succeeds with that access token. Answers
// arrive on the main thread.
package com.navercorp.nid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.navercorp.nid.oauth.NidOAuthErrorCode;
import com.navercorp.nid.oauth.OAuthLoginCallback;

public class NaverIdLoginSDK {

    private static String nextAccessToken;
    private static String accessToken;
    private static NidOAuthErrorCode lastErrorCode = NidOAuthErrorCode.NONE;
    private static String lastErrorDescription;

    /** For tests only: the next authenticate succeeds with this access token. */
    public static void setNextAccessToken(String token) {
        nextAccessToken = token;
    }

    // The client id, secret and name identify the app to Naver's servers, which are not reached here.
    public static void initialize(Context context, String clientId, String clientSecret, String clientName) {
    }

    public static void authenticate(Context context, OAuthLoginCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        if (nextAccessToken != null) {
            accessToken = nextAccessToken;
            nextAccessToken = null;
            lastErrorCode = NidOAuthErrorCode.NONE;
            lastErrorDescription = null;
            main.post(callback::onSuccess);
        } else {
            lastErrorCode = NidOAuthErrorCode.LOGIN_UNAVAILABLE;
            String description = "Naver login is not available";
            lastErrorDescription = description;
            main.post(() -> callback.onFailure(-1, description));
        }
    }

    public static String getAccessToken() {
        return accessToken;
    }

    public static NidOAuthErrorCode getLastErrorCode() {
        return lastErrorCode;
    }

    public static String getLastErrorDescription() {
        return lastErrorDescription;
    }

    public static void logout() {
        accessToken = null;
    }
}
