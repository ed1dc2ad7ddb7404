// Stand-in for Google Play services: a call's status.
package com.google.android.gms.common.api;

public final class Status {
}
