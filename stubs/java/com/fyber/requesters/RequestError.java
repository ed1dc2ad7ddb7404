// Stand-in for Fyber SDK: request errors (never produced locally).
package com.fyber.requesters;

public enum RequestError {
    UNKNOWN_ERROR
}
