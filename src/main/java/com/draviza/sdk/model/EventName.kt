/*
 * Translates one generic event key into the three names used by separate analytics services, held
 * in three mutable fields.
 */
package com.draviza.sdk.model

class EventName {
    var FirebaseName = ""
    var AppEventName = ""
    var AppsflyerName = ""

    /**
     * Overwrites all three fields on every call and returns this for chaining;
     * EventName().setName("event_level_achieved").FirebaseName is "level_up".
     */
    fun setName(event: String): EventName {
        when(event){
            "event_achievement_unlocked" -> {
                AppEventName = "fb_mobile_achievement_unlocked"
                FirebaseName = "unlock_achievement"
                AppsflyerName = "af_achievement_unlocked"
            }
            "event_tutorial_completion" -> {
                AppEventName = "fb_mobile_tutorial_completion"
                FirebaseName = "tutorial_complete"
                AppsflyerName = "af_tutorial_completion"
            }
            "event_rated" -> {
                AppEventName = "fb_mobile_rate"
                FirebaseName = "post_score"
                AppsflyerName = "af_rate"
            }
            "event_level_achieved" -> {
                AppEventName = "fb_mobile_level_achieved"
                FirebaseName = "level_up"
                AppsflyerName = "af_level_achieved"
            }
            "event_complete_registration" -> {
                AppEventName = "fb_mobile_complete_registration"
                FirebaseName = "sign_up"
                AppsflyerName = "af_complete_registration"
            }
            else -> {
                // Unknown keys pass through unchanged to all three fields, so "custom_x" is sent
                // as "custom_x" everywhere; matching is case-sensitive.
                AppEventName = event
                FirebaseName = event
                AppsflyerName = event
            }
        }
        return this
    }
}
