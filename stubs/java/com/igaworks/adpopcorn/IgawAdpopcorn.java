// Stand-in for IGAWorks Adpopcorn: offer wall (nothing to show locally).
package com.igaworks.adpopcorn;

import android.content.Context;

public class IgawAdpopcorn {
    public static void openOfferWall(Context context) {
    }
}
