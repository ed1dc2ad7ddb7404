// Stand-in for the Persona.ly SDK's UriUtils: nothing is cached on disk, so the init steps do nothing.
package ly.persona.sdk.util;

import android.net.Uri;

import java.io.File;

public class UriUtils {
    public static void initPaths() { }
    public static void initFiles() { }
    public static void initCache() { }

    public static Uri toUri(String path) { return path.contains("://") ? Uri.parse(path) : Uri.fromFile(new File(path)); }
}
