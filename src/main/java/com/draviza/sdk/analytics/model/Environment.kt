package com.draviza.sdk.analytics.model

import org.json.JSONObject

object Environment : Trace() {
    var rooted = false                          // 是否 root
    var gameId = ""                             // 游戏标识 (Ex. ZBYS)
    var packageId = ""                          // 包标识 (同游戏ID，不同渠道一般不变; 包名区分的可传包ID, 包体ID, 包名)
    var channel = ""
    var packageName = ""                        // 包名
    var versionStage = ""
    var clientVersion = ""                      // 客户端版本
    var serverVersion = ""                      // 服务器版本
    var sdkVersion = ""
    var adId = ""                               // 广告投放标识ID    (android_id)
    var deviceId = ""                           // 注册时设备标识     (idfa/imei)
    var deviceModel = ""                        // 设备类型          (Ex. iPhone XS MAX)
    var resolution = ""                         // 设备分辨率        (宽 x 高)
    var os = ""                                 // 系统类型          (android, iOS)
    var osVersion = ""                          // 系统版本          (Ex. 13.3)
    var distributor = ""                        // 应用经销商
    var mac = ""
    var network = ""                            // 网络状态
    var sdkExt = JSONObject()                   // 扩展
    var ip = ""                                 // 当前IP
    var ip_geo = JSONObject()                   // 当前IP所在地
    var log = ""                                // 保留字段         (log/phone/sim_operator_name/sim_country_iso)
    var url = ""                                // 启动链接         (参数: 'last_url')
}
