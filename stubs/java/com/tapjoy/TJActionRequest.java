// Stand-in for Tapjoy SDK: action request handle.
package com.tapjoy;

public interface TJActionRequest {
}
