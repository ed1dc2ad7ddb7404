// Stand-in for the Persona.ly SDK's NetworkUtils: the device's connectivity state.
package ly.persona.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {
    static boolean isConnected(Context context) {
        if (context == null) return false;
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static boolean isNetworkAvailable(Context context) { return isConnected(context); }
}
