// Stand-in for Naver login's OAuthLoginCallback: the answer to NaverIdLoginSDK.authenticate.
package com.navercorp.nid.oauth;

public interface OAuthLoginCallback {

    void onSuccess();

    void onFailure(int httpStatus, String message);

    void onError(int errorCode, String message);
}
