package com.draviza.sdk.event

/**
 * Base of every event subscriber: its @Subscribe methods are called once it is registered.
 */
open class SDKEventReceiver {
    /**
     * Ends delivery, so the SDK no longer holds the receiver (and the screen it references).
     */
    fun detach() {
        // Call this when the receiver's screen goes away; until then the publisher keeps a
        // reference to it.
        EventPublisher.instance().unregister(this)
    }
}
