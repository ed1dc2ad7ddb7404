// Stand-in for Tapjoy SDK: request error (never produced locally).
package com.tapjoy;

public class TJError {
}
