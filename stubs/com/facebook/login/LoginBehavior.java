/*
 * Stand-in for the Facebook SDK's LoginBehavior. The sign-in stand-in has no native app or web
 * dialog to choose between, so the behaviour is kept and changes nothing.
 */
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK,
    WEB_ONLY
}
