/*
 * Stand-in for the Facebook SDK's FacebookCallback: how the sign-in stand-in reports a login.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
