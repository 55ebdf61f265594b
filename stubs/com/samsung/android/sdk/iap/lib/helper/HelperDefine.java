// Stand-in for the Samsung IAP SDK v6 (com.samsung.android.sdk.iap.lib), not served by any registry: helper constants.
package com.samsung.android.sdk.iap.lib.helper;

public class HelperDefine {
    /** Test or production: the stand-in keeps the mode; there is no store behind either, and both answer unpaid. */
    public enum OperationMode {
        OPERATION_MODE_TEST,
        OPERATION_MODE_PRODUCTION
    }
}
