package com.draviza.sdk.model

import java.util.Locale

/**
 * The language of the SDK's screens; BaseActivity applies it to every screen it starts.
 */
object BBGLanguage {
    /**
     * This stays Locale.US until the game sets another language.
     */
    var language: Locale = Locale.US
}
