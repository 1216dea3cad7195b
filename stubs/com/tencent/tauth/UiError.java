/* Stand-in for the QQ open SDK's error report (see Tencent.java and README). */
package com.tencent.tauth;

public class UiError {
    public String errorMessage;

    public UiError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
