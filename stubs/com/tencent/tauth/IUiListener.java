// Stand-in for the QQ Connect SDK (not served by Maven Central): the result listener of login, user info and share.
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError uiError);

    void onCancel();
}
