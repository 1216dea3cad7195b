/* Stand-in for the QQ open SDK's result listener (see Tencent.java and README). */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
