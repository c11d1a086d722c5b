/*
 * Stand-in for the Facebook SDK's FacebookException: a failure reported by the sign-in stand-in.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
}
