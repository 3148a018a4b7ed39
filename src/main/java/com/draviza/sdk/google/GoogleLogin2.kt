/*
 * Signs a user in with Google and returns the account's ID token through the LoginOperation
 * callback. The token is requested for the web client id found in the app's string resources.
 * loginDetail updates the security provider, onProviderInstalled connects a GoogleApiClient, and
 * onConnected launches the sign-in activity. activityResult then turns the returned Intent into a
 * LoginTypeGoogle2. When isInherit is true, the result is also marked as a guest login tied to the
 * device UUID. The host must forward activity results to activityResult and call onPostResume for
 * the provider retry; a successful result is cached in loginType.
 */
package com.draviza.sdk.google

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.ui.LoadingDialog
import com.draviza.sdk.ui.ShowToast
import com.draviza.sdk.util.DeviceUtil
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.security.ProviderInstaller

/**
 * isInherit defaults to false; when it is true, activityResult marks the login as a guest login
 * for this device.
 */
class GoogleLogin2(var activity: Activity,var isInherit :Boolean =false) : LoginOperation(), ProviderInstaller.ProviderInstallListener {

    /**
     * Request code for the sign-in activity; only results carrying it are parsed in
     * activityResult.
     */
    val MAPI_GOOGLE_PLUS_LOGIN_RC = 19872
    lateinit var mGoogleApiClient: GoogleApiClient
    /**
     * Request code for the Play services error dialog; its result makes onPostResume retry the
     * provider install.
     */
    private val ERROR_DIALOG_REQUEST_CODE = 192837
    private var retryProviderInstall = false
    /**
     * Cached successful login; while it is set, loginDetail returns it directly.
     */
    var loginType: LoginTypeGoogle2? = null

    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == ERROR_DIALOG_REQUEST_CODE) {
            // Retry the provider install in onPostResume.
            retryProviderInstall = true
        }

        if (requestCode == MAPI_GOOGLE_PLUS_LOGIN_RC) {
            // A null Intent leaves result null, which produces only the generic failure toast.
            val result = if (data != null) {
                Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            } else null

            if (result == null) {
                // Treat this as a failure.
                ShowToast.showToast(activity, activity.getString(R.string.bbg_text_google_login_fail), false)
            }

            if (result != null && result.isSuccess) {
                val account = result.signInAccount
                // Without an ID token there is nothing to build LoginTypeGoogle2 from. The toast
                // mentions client_id because the token is requested with the client id read in
                // doGoogleAccountLogin.
                if (account != null && account.idToken != null) {

                    val authResult = LoginTypeGoogle2(account.idToken!!)
                    // For an inherited login, openType becomes GUEST and account holds the device
                    // UUID from DeviceUtil, alongside the ID token.
                    if(isInherit){
                        authResult.apply {
                            openType = OpenType.GUEST
                            this.account = DeviceUtil.getUUID(activity)
                        }
                    }

                    loginType = authResult

                    returnBack(authResult)

                } else {
                    ShowToast.showToast(activity, activity.getString(R.string.bbg_text_google_login_fail) + "client_id is error", false)
                }
            } else if (result != null) {
                ShowToast.showToast(activity, activity.getString(R.string.bbg_text_google_login_fail) + ":" + result?.status?.statusCode, false)
            }
            // Disconnects after every sign-in result; this relies on doGoogleAccountLogin having
            // assigned mGoogleApiClient.
            mGoogleApiClient.disconnect()
        }
    }

    override fun loginDetail() {
        loginType?.let {
            returnBack.invoke(it) //直接返回數據
        } ?: run {
            // The provider check completes asynchronously in onProviderInstalled or
            // onProviderInstallFailed.
            activity.runOnUiThread {
                ProviderInstaller.installIfNeededAsync(activity, this)
            }
        }
    }

    /**
     * Resolves a resource id by name at runtime; getIdentifier returns 0 when the app package has
     * no string resource with that name.
     */
    fun getStringId(context: Context, name: String?): Int {
        return context.resources.getIdentifier(name, "string", context.packageName)
    }

    private fun doGoogleAccountLogin() {
        // The client id for requestIdToken is looked up by name in the host app's package instead
        // of being referenced through R.
        mGoogleApiClient = GoogleApiClient.Builder(activity)
            .addApi(
                Auth.GOOGLE_SIGN_IN_API,
                GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(activity.getString(getStringId(activity, "default_web_client_id")))
                    .requestEmail()
                    .build()
            )
            .build()

        mGoogleApiClient.registerConnectionCallbacks(object : GoogleApiClient.ConnectionCallbacks {
            override fun onConnected(bundle: Bundle?) {
                // Clears any previously remembered account before launching sign-in, so the user
                // is asked to pick an account again.
                Auth.GoogleSignInApi.signOut(mGoogleApiClient)

                val signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient)
                // The host activity must hand this result to activityResult with the same request
                // code.
                activity.startActivityForResult(signInIntent, MAPI_GOOGLE_PLUS_LOGIN_RC)
            }

            override fun onConnectionSuspended(cause: Int) {
                ShowToast.showToast(activity, "Google onConnection Suspended:" + cause, false)
                mGoogleApiClient.disconnect()
            }
        })
        // A failed connection shows the error code and disconnects, and returnBack is not called.
        mGoogleApiClient.registerConnectionFailedListener {
            ShowToast.showToast(activity, activity.getString(R.string.bbg_text_google_login_fail) + it.errorCode, false)
            mGoogleApiClient.disconnect()
        }
        mGoogleApiClient.connect()
    }

    override fun onProviderInstalled() {
        // The client is built and connected only after the security provider is confirmed up to
        // date.
        activity.runOnUiThread { doGoogleAccountLogin() }
    }

    override fun onProviderInstallFailed(errorCode: Int, recoveryIntent: Intent?) {
        // The error dialog is shown only if Play services is available and the error is
        // user-resolvable. LoadingDialog is dismissed in all cases.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(errorCode)) {
                GoogleApiAvailability.getInstance().showErrorDialogFragment(activity, errorCode, ERROR_DIALOG_REQUEST_CODE) { onProviderInstallerNotAvailable() }
            } else {
                onProviderInstallerNotAvailable()
            }
        } else {
            onProviderInstallerNotAvailable()
        }
        LoadingDialog.dismiss()
    }

    /**
     * Clears retryProviderInstall on every call, so one dialog result triggers at most one retry.
     */
    fun onPostResume(context: Context) {
        if (retryProviderInstall) {
            //Retry installation.
            ProviderInstaller.installIfNeededAsync(context, this)
        }
        retryProviderInstall = false
    }


    private fun onProviderInstallerNotAvailable() {
        //This is reached if the provider cannot be updated for some reason.
    }
}
