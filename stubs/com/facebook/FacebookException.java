/*
 * Stand-in for the Facebook SDK's FacebookException: the failure FacebookCallback.onError takes; the
 * sign-in stand-in never fails, so none is made.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
}
