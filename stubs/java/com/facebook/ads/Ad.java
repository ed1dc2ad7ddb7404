// Stand-in for Facebook Audience Network: ad handle.
package com.facebook.ads;

public interface Ad {
}
