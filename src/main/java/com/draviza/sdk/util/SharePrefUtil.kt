/*
 * Wraps SharedPreferences for SDK state. Some values live in their own named preference files: the
 * per-order verify counters, version data, the unique id and the account UUID. Arbitrary objects
 * go into the default preferences as Base64 text of Java serialization, through saveObject,
 * readObject and clearObject. The public key constants let callers read and write the same
 * entries.
 */
package com.draviza.sdk.util

import android.content.Context
import android.preference.PreferenceManager
import android.text.TextUtils
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.StreamCorruptedException
import org.json.JSONException
import org.json.JSONObject

object SharePrefUtil {

    const val SP_SDK_CONFIG = "sp_sdk_config"
    const val SP_CURRENT_LOGIN_USER = "sp_current_login_user"
    const val SP_CURRENT_FACEBOOK_USER = "sp_current_facebook_user"
    const val SP_CURRENT_ACCESS_TOKEN = "sp_current_access_token"
    const val SP_CURRENT_REFRESH_TOKEN = "sp_current_refresh_token"
    const val SP_REGISTER_VERIFY = "register_verify"
    const val SP_GAME_100 = "game100user"

    // 验证码
    const val SP_CAPTCHA_ENABLE = "sp_captcha_enable"

    /**
     * 当前选中的手机区号
     */
    const val SP_REGION_CODE = "sp_region_code"

    const val SP_SHOW_PROTOCOL_DIALOG = "sp_show_protocol_dialog"
    const val SP_AGREEMENT_KEY = "sp_agreement_key" // 协议key

    const val SP_AGREEMENT_AGREE = "sp_agreement_agree"

    const val SP_REMEMBER_USER_ENABLE = "sp_remember_user_enable"
    const val SP_REMEMBER_USER_LIST = "sp_remember_user_list"

    const val SP_CURRENT_MOBILE_CACHE = "sp_current_mobile_cache"

    const val SP_IS_COLLECT_ADVERTISE = "sp_is_collect_advertise"

    const val SP_POPUP_AD_TODAY = "sp_popup_ad_today_"
    const val SP_AD_ID = "sp_ad_id"

    /**
     * 当前用户凌晨的推送是否接收
     */
    const val SP_IS_PUSH_AT_NIGHT = "sp_is_push_at_night"

    /**
     * sp_verify_consume: 记录每个订单Id剩余的验证次数
     */
    const val SP_VERIFY_CONSUME = "sp_verify_consume"
    const val SP_PAYMENT_RESULT_LIST = "sp_payment_result_list"

    const val SP_ROLE_INFO = "sp_role_info"

    private const val SP_UNIQUE_ID = "sp_unique_id"
    private const val SP_VERSION_KEY = "sp_version_key"
    private const val SP_FIRST_OPEN = "sp_first_open"
    private const val SP_ACCOUNT_UUID = "sp_account_uuid"
    const val SP_FAQ_URL = "sp_faq_url"
    const val SP_IS_FIRST_PROTOCOL_DIALOG = "sp_is_first_protocol_dialog"// 是否首次弹用户协议

    /**
     * Keeps a per-order countdown in a JSON map stored as one string. An unseen order starts at 3,
     * and each call decrements it and returns false. Trace: 3→2 false, 2→1 false, 1→0 false. The
     * fourth call reads 0, removes the entry and returns true. A fifth call then starts again from
     * 3.
     */
    fun isConsumeWithoutVerify(context: Context, orderId: String?): Boolean {
        val sp = context.getSharedPreferences(SP_VERIFY_CONSUME, Context.MODE_PRIVATE)
        var result = true;
        try {
            val verifyAllowAgain = sp.getString(SP_VERIFY_CONSUME, "{}")!!
            val verifyRequiredMap = JSONObject(verifyAllowAgain)
            val verificationTimes = verifyRequiredMap.optInt(orderId, 3)
            if (verificationTimes == 0) {
                verifyRequiredMap.remove(orderId)
                sp.edit().putString(SP_VERIFY_CONSUME, verifyRequiredMap.toString()).apply()
                result = true;
            } else {
                val storeVT = verificationTimes - 1
                verifyRequiredMap.put(orderId, storeVT)
                sp.edit().putString(SP_VERIFY_CONSUME, verifyRequiredMap.toString()).apply()
                result = false;
            }
        } catch (e: JSONException) {
            // Stored JSON that cannot be parsed is left as it is. Every later call keeps returning
            // true until the value is overwritten.
            result = true;
        }
        return result
    }

    /**
     * Has a side effect: only the first call per install returns true, because that call clears
     * the flag. A second call in the same launch already returns false.
     */
    fun isFirstOpen(context: Context): Boolean {
        val sp = context.getSharedPreferences(SP_VERSION_KEY, Context.MODE_PRIVATE)
        var result = sp.getBoolean(SP_FIRST_OPEN, true)
        if (result) {
            sp.edit().putBoolean(SP_FIRST_OPEN, false).apply()
        }
        return result
    }

    /**
     * Reads the keys written by saveVersion. Any key never saved comes back as "".
     */
    fun getVersion(context: Context): MutableMap<String, String> {
        val sp = context.getSharedPreferences(SP_VERSION_KEY, Context.MODE_PRIVATE)
        val maps = HashMap<String, String>()
        var value = sp.getString("versionStage", "")
        maps["versionStage"] = value ?: ""
        value = sp.getString("clientVersion", "")
        maps["clientVersion"] = value ?: ""
        value = sp.getString("serverVersion", "")
        maps["serverVersion"] = value ?: ""
        value = sp.getString("channel", "")
        maps["channel"] = value ?: ""
        value = sp.getString("gameId", "")
        maps["gameId"] = value ?: ""
        value = sp.getString("packageId", "")
        maps["packageId"] = value ?: ""
        value = sp.getString("distributor", "")
        maps["distributor"] = value ?: ""
        return maps
    }

    /**
     * Delegates to the full overload with versionStage set to "".
     */
    fun saveVersion(
        context: Context,
        clientVersion: String,
        serverVersion: String,
        channel: String,
        gameId: String,
        packageId: String,
        distributor: String
    ) {
        saveVersion(
            context,
            clientVersion,
            serverVersion,
            "",
            channel,
            gameId,
            packageId,
            distributor
        )
    }

    fun saveVersion(
        context: Context,
        clientVersion: String,
        serverVersion: String,
        versionStage: String,
        channel: String,
        gameId: String,
        packageId: String,
        distributor: String
    ) {
        context.getSharedPreferences(SP_VERSION_KEY, Context.MODE_PRIVATE).edit()
            .putString("versionStage", versionStage)
            .putString("clientVersion", clientVersion)
            .putString("serverVersion", serverVersion)
            .putString("channel", channel)
            .putString("gameId", gameId)
            .putString("packageId", packageId)
            .putString("distributor", distributor)
            .apply()
    }

    /**
     * Falls back to DeviceUtil.deviceId when nothing is stored. The fallback is not persisted, so
     * only saveUniqueId makes a value stick.
     */
    fun getUniqueId(context: Context): String {
        val sp = context.getSharedPreferences(SP_UNIQUE_ID, Context.MODE_PRIVATE)
        var result = sp.getString(SP_UNIQUE_ID, "")!!
        if ("" == result) {
            result = DeviceUtil.deviceId(context)
        }
        return result
    }

    fun saveUniqueId(context: Context, uniqueId: String?) {
        val sp = context.getSharedPreferences(SP_UNIQUE_ID, Context.MODE_PRIVATE)
        sp.edit().putString(SP_UNIQUE_ID, uniqueId).apply()
    }

    /**
     * Generates the id once and stores it. Every later call returns the stored value instead of a
     * new one.
     */
    fun getAccountUUID(context: Context): String {
        val sp = context.getSharedPreferences(SP_ACCOUNT_UUID, Context.MODE_PRIVATE)
        var result = sp.getString(SP_ACCOUNT_UUID, null)
        if (result == null) {
            result = uuid(context)
            sp.edit().putString(SP_ACCOUNT_UUID, result).apply()
        }
        return result.toString()
    }

    /**
     * Dashes are inserted from the highest offset down, so earlier inserts do not shift the later
     * positions. For a 32-character digest, this gives groups of 8-4-4-4-12. The string must be at
     * least 20 characters long or insert throws.
     */
    private fun uuid(context: Context): String {
        val buffer: StringBuffer = StringBuffer()
        buffer.append(Md5Util.getMD5("${System.currentTimeMillis()}${DeviceUtil.androidId(context)}"))
        buffer.insert(20, '-')
        buffer.insert(16, '-')
        buffer.insert(12, '-')
        buffer.insert(8, '-')
        return buffer.toString()
    }


    /**
     * Works on the default preferences, the same store saveObject and readObject use, not on any
     * of the named files.
     */
    fun clearObject(context: Context, key: String) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val preferenceEdit = preferences.edit()
        preferenceEdit.remove(key)
        preferenceEdit.apply()
    }

    /**
     * obj must be serializable. Otherwise writeObject throws NotSerializableException, an
     * IOException, which is caught and logged, and nothing is stored. A null obj writes a null
     * reference, which readObject later returns as null.
     */
    fun saveObject(context: Context, key: String, obj: Any?) {
        try {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val preferenceEdit = preferences.edit()
            val baos = ByteArrayOutputStream()
            val oos = ObjectOutputStream(baos)
            oos.writeObject(obj)
            val objectVal = Base64Util.encodeToString(baos.toByteArray())
            preferenceEdit.putString(key, objectVal)
            preferenceEdit.apply()
        } catch (e: IOException) {
            e.printStackTrace()
            LogUtil.e("BBGSDK Repository save obj fail")
        }
    }

    fun readObject(context: Context, key: String): Any? {
        try {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            if (preferences.contains(key)) {
                val objectVal = preferences.getString(key, "")
                if (!TextUtils.isEmpty(objectVal)) {
                    val buffer = Base64Util.decode(objectVal!!)
                    val bais = ByteArrayInputStream(buffer)
                    val dravizaArea = context.resources.getIdentifier("bbg_game_area", "string", context.packageName);
                    // When the string resource bbg_game_area equals "jp", decoding goes through
                    // CompatibleInputStream instead of a plain ObjectInputStream.
                    val ois = if (dravizaArea != 0 && context.getString(dravizaArea) == "jp") {
                        CompatibleInputStream(bais)
                    } else {
                        ObjectInputStream(bais)
                    }
                    return ois.readObject()
                }
            }
        } catch (e: StreamCorruptedException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }
        // Null covers a missing key, an empty stored string and any read failure alike, so callers
        // cannot tell these cases apart.
        return null
    }
}
