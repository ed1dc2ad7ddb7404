// Stand-in for Fyber SDK: the offer wall screen, left blank.
package com.fyber.ads.ofw;

import android.app.Activity;

public class OfferWallActivity extends Activity {
}
