// Stand-in for the UCloud net analysis SDK: the outcome of registering a listener.
package com.ucloud.library.netanalysis.module;

public enum UCSdkStatus {
    REGISTER_SUCCESS,
    /** The manager was destroyed before the registration could run. */
    REGISTER_FAILED
}
