package com.draviza.sdk.bbg

/** Extras and codes shared by the own-account screens. */
object BBGActionCode {
    /** Extra: true when registration was opened from the login screen. */
    const val BBGRegister = "bbg_register"

    /** Extra: which of the four BBGVerifyPhoneActivity actions to run. */
    const val BBGAction = "bbg_action"
    const val BBGPwdReset = 0xb01

    /**
     * Values of the BBGAction extra.
     */
    const val BBGVerifyPhone = 1
    const val BBGBindPhone = 2
    const val BBGBindEmail = 3
    const val BBGChangePwd = 4
}
