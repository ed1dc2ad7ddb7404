// Stand-in for Facebook SDK: its unchecked exception.
package com.facebook;

public class FacebookException extends RuntimeException {
}
