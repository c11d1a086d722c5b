/*
 * Stand-in for the Facebook SDK's HttpMethod: the method of a request to the Graph stand-in.
 */
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
