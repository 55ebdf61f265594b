package com.draviza.sdk.event;

/**
 * The receiver base that SDK callers subclass: each method annotated with @Subscribe handles the events it names.
 */
public class SDKEventReceiver extends BaseReceiver {
}
