// Stand-in for the Persona.ly SDK's CollectionUtils: null-safe emptiness checks.
package ly.persona.sdk.util;

import android.util.SparseArray;

import java.util.Collection;
import java.util.Map;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) { return c == null || c.isEmpty(); }
    public static boolean isEmpty(Map<?, ?> m) { return m == null || m.isEmpty(); }
    public static boolean isEmpty(SparseArray<?> a) { return a == null || a.size() == 0; }
    public static boolean isNotEmpty(Collection<?> c) { return !isEmpty(c); }
    public static boolean isNotEmpty(Map<?, ?> m) { return !isEmpty(m); }
    public static boolean isNotEmpty(SparseArray<?> a) { return !isEmpty(a); }
}
