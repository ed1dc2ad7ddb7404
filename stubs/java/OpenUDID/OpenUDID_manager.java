// Stand-in for OpenUDID: one random device id, made once and kept in preferences.
package OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class OpenUDID_manager {
    private static String openUDID;

    /**
     * Unlike the library, sets the id at once, asking no other apps.
     */
    public static void sync(Context context) {
        SharedPreferences p = context.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
        String id = p.getString("openudid", null);
        if (id == null) {
            id = String.format("%016x", new SecureRandom().nextLong());
            p.edit().putString("openudid", id).apply();
        }
        openUDID = id;
    }

    public static String getOpenUDID() { return openUDID; }
}
