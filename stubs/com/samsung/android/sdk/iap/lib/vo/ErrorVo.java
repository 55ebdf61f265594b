// Stand-in for the Samsung IAP SDK v6: the error part of every answer (code IapHelper.IAP_ERROR_NONE = success).
package com.samsung.android.sdk.iap.lib.vo;

public class ErrorVo {
    private final int errorCode;
    private final String errorString;

    public ErrorVo(int errorCode, String errorString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return errorString;
    }

    @Override
    public String toString() {
        return "ErrorVo(" + errorCode + ", " + errorString + ")";
    }
}
