package com.draviza.sdk.twitter

/**
 * Where the X sign-in page sends its answer; TwitterWebActivity catches these addresses.
 */
object TwitterConfig {
    /** OAuth 1.0a callback, carrying oauth_token and oauth_verifier, or denied. */
    const val oauth_callback = "bbgsdk://twitter/callback"

    /** OAuth 2 redirect, carrying code. */
    const val x_redirect_uri = "bbgsdk://x/callback"
}
