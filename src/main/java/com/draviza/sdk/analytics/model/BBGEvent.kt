/*
 * Holds one analytics event as string fields, each mapped by @JsonName to its serialized key. The
 * create method builds and returns a fresh instance from all eight values and leaves the receiver
 * untouched.
 */
package com.draviza.sdk.analytics.model

import com.draviza.sdk.analytics.annotation.JsonName

class BBGEvent : Trace() {
    @JsonName(name = "category")        var category = ""
    @JsonName(name = "event")           var event = ""                  // type
    @JsonName(name = "open_id")         var openId = ""                 // openId
    @JsonName(name = "server_id")       var serverId = ""               // 服务器ID
    @JsonName(name = "role_id")         var roleId = ""                 // 角色ID
    @JsonName(name = "role_name")       var roleName = ""               // 角色名称
    /**
     * Defaults to the text {}, so an event built without role properties still carries an empty
     * JSON object string.
     */
    @JsonName(name = "role_properties") var roleProperties = "{}"       // 角色属性
    @JsonName(name = "properties")      var properties = "{}"           // 事件参数

    // 返回新建的事件，不修改当前实例
    fun create(category: String,
                event: String,
                openId: String,
                serverId: String,
                roleId: String,
                roleName: String,
                roleProperties: String,
                properties: String
    ): BBGEvent {
        val newEvent = BBGEvent()
        newEvent.category = category
        newEvent.event = event
        newEvent.openId = openId
        newEvent.roleId = roleId
        newEvent.serverId = serverId
        newEvent.roleName = roleName
        // An empty argument keeps the {} default rather than blanking it; e.g. create(..., "", "")
        // leaves both JSON fields as {}, while the six plain fields take their arguments as given,
        // empty or not.
        if (roleProperties.isNotEmpty()) newEvent.roleProperties = roleProperties
        if (properties.isNotEmpty()) newEvent.properties = properties
        return newEvent
    }
}
