// Minimal JSON reader/writer for the game server stand-in (maps, lists, strings, numbers, booleans).
package server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    static Object parse(String s) {
        return new Json(s).value();
    }

    private Object value() {
        ws();
        char c = s.charAt(i);
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            i++;
            ws();
            if (s.charAt(i) == '}') {
                i++;
                return m;
            }
            do {
                String k = (String) value();
                ws();
                i++; // ':'
                m.put(k, value());
                ws();
            } while (s.charAt(i++) == ',');
            return m;
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            i++;
            ws();
            if (s.charAt(i) == ']') {
                i++;
                return l;
            }
            do {
                l.add(value());
                ws();
            } while (s.charAt(i++) == ',');
            return l;
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            i++;
            for (char d; (d = s.charAt(i++)) != '"'; b.append(d)) {
                if (d != '\\') continue;
                d = s.charAt(i++);
                if (d == 'u') {
                    d = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                    i += 4;
                } else if (d == 'n') d = '\n';
                else if (d == 't') d = '\t';
                else if (d == 'r') d = '\r';
                else if (d == 'b') d = '\b';
                else if (d == 'f') d = '\f';
            }
            return b.toString();
        }
        int j = i;
        while (i < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(i)) < 0) i++;
        String t = s.substring(j, i);
        if (t.equals("true") || t.equals("false")) return Boolean.valueOf(t);
        if (t.equals("null")) return null;
        return t.matches("-?\\d+") ? (Object) Long.valueOf(t) : Double.valueOf(t);
    }

    private void ws() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    /** Null map values are left out. */
    static String write(Object o) {
        StringBuilder b = new StringBuilder();
        write(b, o);
        return b.toString();
    }

    static void write(StringBuilder b, Object o) {
        if (o instanceof Map) {
            char sep = '{';
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (e.getValue() == null) continue;
                b.append(sep);
                sep = ',';
                str(b, e.getKey().toString());
                b.append(':');
                write(b, e.getValue());
            }
            b.append(sep == '{' ? "{}" : "}");
        } else if (o instanceof Collection) {
            char sep = '[';
            for (Object v : (Collection<?>) o) {
                b.append(sep);
                sep = ',';
                write(b, v);
            }
            b.append(sep == '[' ? "[]" : "]");
        } else if (o instanceof Number || o instanceof Boolean || o == null) {
            b.append(o);
        } else {
            str(b, o.toString());
        }
    }

    static void str(StringBuilder b, String s) {
        b.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        b.append('"');
    }
}
