package server;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Test side: changes the stand-in's sale info as the game's operators would (a pet's, or with no pet the store's), and puts it back. */
@SuppressWarnings("unchecked")
public class PetParkSale {
    static final Map<Map<String, Object>, Map<String, Object>> saved = new IdentityHashMap<>();

    public static void set(GameServer s, String petId, Object... kv) {
        synchronized (s) {
            Map<String, Object> sale = (Map<String, Object>) (petId == null ? s.raw : s.raw("pets", petId)).get("sale");
            saved.putIfAbsent(sale, new LinkedHashMap<>(sale));
            for (int i = 0; i < kv.length; i += 2) sale.put((String) kv[i], kv[i + 1]);
        }
    }

    public static void reset(GameServer s) {
        synchronized (s) {
            saved.forEach((sale, old) -> { sale.clear(); sale.putAll(old); });
            saved.clear();
        }
    }
}
