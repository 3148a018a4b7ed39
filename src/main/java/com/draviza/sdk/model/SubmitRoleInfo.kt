package com.draviza.sdk.model

import java.io.Serializable

/**
 * The role the game last submitted, kept under "sp_role_info" for customer service.
 */
class SubmitRoleInfo(
    var roleId: String?,
    var roleName: String?,
    var serverId: String?,
    var serverName: String?
) : Serializable
