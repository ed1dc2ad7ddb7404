/*
 * Stores key-value pairs in insertion order in a list, allowing duplicate keys, and renders them
 * as a URL query string. put and putAll append pairs, and get returns the first pair whose key
 * string matches, ignoring case. toQueryParams percent-encodes each non-null pair as UTF-8.
 */
package ly.persona.sdk.model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import ly.persona.sdk.util.CollectionUtils;

public final class UrlMap<K, V> {
    private final List<Item> items = new ArrayList<>();

    public void put(K key, V value) {
        items.add(new Item(key, value));
    }

    public void putAll(UrlMap<K, V> map) {
        if (null == map || CollectionUtils.isEmpty(map.getItems())) return;

        List<Item> tempList = map.getItems();
        // Adds the other map's Item objects themselves, not copies, so both maps then hold the
        // same entries.
        this.items.addAll(tempList);
    }

    /**
     * Returns the live backing list, so changes made through it change this map.
     */
    public List<Item> getItems() {
        return items;
    }

    public V get(K key) {
        V result = null;

        // Scans in insertion order and stops at the first match. With keys "id" then "ID", the
        // value put first wins; the result is null when nothing matches.
        for (Item item : items) {
            if (item.key.toString().equalsIgnoreCase(key.toString())) {
                result = item.value;
                break;
            }
        }
        return result;
    }

    public final String toQueryParams() {
        StringBuilder result = new StringBuilder();

        if (CollectionUtils.isNotEmpty(items)) {
            result.append("?");

            for (Item item : items) {
                // Pairs with a null key or null value are skipped rather than written as "null".
                if (item == null || item.key == null || item.value == null) continue;

                try {
                    // URLEncoder uses form encoding, so a space becomes "+" and "&" becomes "%26".
                    String key = URLEncoder.encode(String.valueOf(item.key), "UTF-8");
                    String value = URLEncoder.encode(String.valueOf(item.value), "UTF-8");

                    result.append(key);
                    result.append("=");
                    result.append(value);
                    // Every pair ends with "&", so items a=1 and b=2 build "?a=1&b=2&" before the
                    // trim below.
                    result.append("&");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // drops the trailing "&", or the lone "?" when no item was written
            if (result.length() != 0) {
                result.deleteCharAt(result.length() - 1);
            }
        }
        return result.toString();
    }

    public int size() {
        return items.size();
    }

    public final class Item {
        K key;
        V value;

        Item(K key, V value) {
            this.key = key;
            this.value = value;
        }
    }
}
