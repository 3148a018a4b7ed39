/*
 * Gives names to the numeric error codes of the SDK's server so callers can compare against
 * constants; each LOGIN_ERROR name contains its own value.
 */
package com.draviza.sdk.model

/**
 * Error codes of the SDK's server; LOGIN_ERROR_n is the code n. SERVER_ERROR means no answer.
 */
object ResponseCode {
    /**
     * Also used locally. For example, SubmitFaqFragment shows this code when an image upload
     * returns no URL.
     */
    const val SERVER_ERROR = 1
    const val LOGIN_ERROR_510004 = 510004
    const val LOGIN_ERROR_510016 = 510016
    const val LOGIN_ERROR_510018 = 510018
    const val LOGIN_ERROR_560109 = 560109
    const val LOGIN_ERROR_560110 = 560110
    const val LOGIN_ERROR_560111 = 560111
    const val LOGIN_ERROR_560112 = 560112
    const val LOGIN_ERROR_200006 = 200006
    const val LOGIN_ERROR_200019 = 200019
    const val LOGIN_ERROR_200026 = 200026
    const val LOGIN_ERROR_200105 = 200105
    const val LOGIN_ERROR_200071 = 200071
    const val LOGIN_ERROR_200072 = 200072
    const val LOGIN_ERROR_200073 = 200073
    const val LOGIN_ERROR_200074 = 200074
    const val LOGIN_ERROR_200115 = 200115
    const val LOGIN_ERROR_200029 = 200029
    const val LOGIN_ERROR_120005 = 120005
    const val LOGIN_ERROR_110004 = 110004
    const val LOGIN_ERROR_110017 = 110017
}
