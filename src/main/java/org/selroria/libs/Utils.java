/*
 * Static helpers used across the app: an MD5 hex digest, date parsing and formatting, splitting
 * and joining separated strings into lists and ordered maps, clock-time text from minutes, and the
 * current Unix time in seconds. Hashing and date parsing return null on any exception instead of
 * throwing.
 */
package org.selroria.libs;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/*
 * In String2List, List2String and String2Map, trim = true trims each item (and each key and
 * value) and drops the empty items and empty keys; an empty value then counts as missing.
 */
public class Utils {
    /**
     * Hashes text followed by salt as UTF-8, or text alone when salt is null. The result is 32
     * lowercase hex digits, two per byte; masking with 0xff turns byte -1 into "ff".
     */
    public static String MD5Hash(String text, String salt) {
        try {
            byte[] b = MessageDigest.getInstance("MD5").digest((salt == null ? text : text + salt).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte x : b)
                sb.append(String.format("%02x", x & 0xff));
            return sb.toString();
        } catch (Exception e) {
            // Any exception ends here and gives null, for example a null text with a null salt.
            return null;
        }
    }

    /**
     * Builds a new SimpleDateFormat on each call, so no formatter instance is shared between
     * callers. It uses the default locale and time zone.
     */
    public static Date String2Date(String format, String text) {
        try {
            return new SimpleDateFormat(format).parse(text);
        } catch (Exception e) {
            // A bad pattern, unparsable text or null text all give null.
            return null;
        }
    }

    /**
     * Unlike String2Date, this has no catch, so a bad pattern throws. The millis are shown in the
     * device's default time zone.
     */
    public static String Date2String(String format, long millis) {
        return new SimpleDateFormat(format).format(new Date(millis));
    }

    public static <T> List<T> String2List(String text, String sep, Class<T> type, boolean trim) {
        List<T> list = new ArrayList<T>();
        // Pattern.quote makes sep literal, so "." or "|" split only on themselves. split drops
        // trailing empty pieces even when trim is false, so "a,b,," gives [a, b]. With trim, " a ,
        // ,b" gives [a, b].
        for (String s : text.split(Pattern.quote(sep))) {
            if (trim)
                s = s.trim();
            if (!trim || s.length() > 0)
                list.add(type.cast(s));
        }
        return list;
    }

    public static String List2String(List<?> list, String sep, boolean trim) {
        StringBuilder sb = new StringBuilder();
        for (Object o : list) {
            String s = trim ? String.valueOf(o).trim() : String.valueOf(o);
            if (trim && s.length() == 0)
                continue;
            // The separator goes only between kept items. With trim, [a, " ", b] joins to "a,b"
            // with no doubled separator.
            if (sb.length() > 0)
                sb.append(sep);
            sb.append(s);
        }
        return sb.toString();
    }

    // "k" without kvSep maps to defaultValue; a value may itself hold kvSep.
    public static <K, V> Map<K, V> String2Map(String text, String entrySep, String kvSep, Class<K> keyType,
                                              Class<V> valueType, V defaultValue, boolean trim) {
        Map<K, V> map = new LinkedHashMap<K, V>();
        for (String kv : String2List(text, entrySep, String.class, trim)) {
            // Only the first kvSep splits the entry. With "=", "k=a=b" gives k → "a=b".
            int i = kv.indexOf(kvSep);
            String k = i < 0 ? kv : kv.substring(0, i);
            String v = i < 0 ? null : kv.substring(i + kvSep.length());
            if (trim) {
                k = k.trim();
                v = v == null ? null : v.trim();
            }
            if (trim && k.length() == 0)
                continue;
            // put overwrites, so a repeated key keeps its last value but its first position in the
            // LinkedHashMap. For "a=1;b=2;a=3" the result is {a=3, b=2}.
            map.put(keyType.cast(k), v == null || (trim && v.length() == 0) ? defaultValue : valueType.cast(v));
        }
        return map;
    }

    /**
     * Splits minutes into hours and minutes. 545 gives "09:05"; 1500 gives "25:00", since hours do
     * not wrap at 24.
     */
    public static String time2String(int minutesOfDay) {
        return time2String(minutesOfDay / 60, minutesOfDay % 60);
    }

    public static String time2String(int hour, int minute) {
        // Locale.US keeps ASCII digits whatever the device language is.
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    public static int getCurrentTs() {
        // Milliseconds divided by 1000, then cast to int seconds.
        return (int) (System.currentTimeMillis() / 1000);
    }
}
