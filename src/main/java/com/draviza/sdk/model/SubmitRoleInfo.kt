package com.draviza.sdk.model

import java.io.Serializable

/**
 * The game role the player is on: the body of v1/users/roles, kept under sp_role_info.
 */
class SubmitRoleInfo : Serializable {
    /**
     * Values are copied as strings from the game's parameters, the level included.
     */
    var roleId: String? = null
    var roleName: String? = null
    var roleLevel: String? = null
    var serverId: String? = null
    var serverName: String? = null
}
