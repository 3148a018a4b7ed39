package com.draviza.sdk.model

/**
 * What a phone dialog does; sent to the server as "scenes".
 */
object PhoneScenes {
    /**
     * The values are sent as "scenes", so changing one changes the request.
     */
    const val LOGIN = "login"
    const val REGISTER = "register"
    const val PWD = "pwd"
    const val BIND = "bind"
    const val UNBIND = "unbind"
}
