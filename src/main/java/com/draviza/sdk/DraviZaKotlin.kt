package com.draviza.sdk

/**
 * Names the FAQ screen that the bind screen opens.
 */
object DraviZaKotlin {
    /**
     * Kept as a name rather than a class reference; it must match the FAQ activity's full class
     * name.
     */
    val faqClass = "com.draviza.sdk.faq.FaqActivity"
}
