package com.draviza.sdk.analytics.model

/**
 * One analytics event as the game reports it; the properties are the game's own strings
 * (usually JSON). The time is taken when the event is created.
 */
class BBGEvent {
    /**
     * Empty strings and 0 until create fills them.
     */
    var category = ""
    var eventName = ""
    var openId = ""
    var serverId = ""
    var roleId = ""
    var roleName = ""
    var roleProperties = ""
    var eventProperties = ""
    var time = 0L

    /**
     * Fills this instance and returns it, so BBGEvent().create(...) chains. Calling it again
     * overwrites every field, including the time.
     */
    fun create(
        category: String, eventName: String, openId: String, serverId: String, roleId: String,
        roleName: String, roleProperties: String, eventProperties: String
    ): BBGEvent {
        this.category = category
        this.eventName = eventName
        this.openId = openId
        this.serverId = serverId
        this.roleId = roleId
        this.roleName = roleName
        this.roleProperties = roleProperties
        this.eventProperties = eventProperties
        // Milliseconds since the epoch at creation, not at upload.
        time = System.currentTimeMillis()
        return this
    }
}
