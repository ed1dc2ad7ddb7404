// Stand-in for AdColony SDK: zone handle.
package com.adcolony.sdk;

public class AdColonyZone {
}
