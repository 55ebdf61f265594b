package com.draviza.sdk.twitter;

/**
 * Action string keys for Twitter bind, unbind, inheritance and binding-status events.
 */
public class TwitterAction {
    //bind or unbind twitter
    public static final String ACTION_TWITTER_BIND = "action_twitter_bind";
    public static final String ACTION_TWITTER_UNBIND = "action_twitter_unbind";

    public static final String ACTION_TWITTER_INHERITANCES = "action_twitter_inheritance";
    //twitter binding successfully and inherit view dismiss action
    public static final String ACTION_TWITTER_BINDING_STATUS = "action_twitter_binding_status";
}
