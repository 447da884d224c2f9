/*
 * Wraps org.json reads and writes so that a null argument or a failing call gives a fallback, null
 * or false instead of an exception. Most failures are logged through DebugLog, while the as*,
 * get*Or and parse methods drop them silently. The put methods return their target so calls can be
 * chained. A second group converts loose values to typed ones, pulls a string or array out of raw
 * JSON text with regular expressions, and converts objects to and from LatLng, Map and files.
 */
package app.collect;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import app.log.DebugLog;

public class JsonHelper
{
    /**
     * A null json is returned as null with nothing written. With org.json, a null value removes
     * the key instead of storing it.
     */
    public static JSONObject putString(JSONObject json, String key, String value)
    {
        if (null != json)
        {
            try
            {
                json.put(key, value);
            }
            catch (Exception e)
            {
                DebugLog.logThrowable(e);
            }
        }

        return json;
    }

    /**
     * A null UUID leaves json unchanged. Otherwise the canonical 36-character text form is stored
     * through putString.
     */
    public static JSONObject putUuid(JSONObject json, String key, UUID value)
    {
        if (null != value)
        {
            try
            {
                putString(json, key, value.toString());
            }
            catch (Exception e)
            {
                DebugLog.logThrowable(e);
            }
        }

        return json;
    }

    /**
     * Scans raw text without parsing it. The key goes into the pattern unescaped, so regex
     * metacharacters in it act as pattern syntax. Because the leading .* is greedy, the last
     * occurrence of the key wins. The lazy group stops at the next quote, so escapes are not
     * decoded and a value containing \" is cut short. For {"id":"7","n":"Ann"} with key "id" the
     * result is "7". Returns null when there is no match or a key's value is not a quoted string.
     */
    public static String extractJsonString(String text, String key)
    {
        if (null != text)
        {
            try
            {
                final Pattern pattern = Pattern.compile(".*\"" + key + "\"\\s*[:]\\s*\"(.*?)\".*", Pattern.DOTALL);
                final Matcher matcher = pattern.matcher(text);

                if (matcher.find())
                {
                    return matcher.group(1);
                }
            }
            catch (Exception e)
            {
                DebugLog.logThrowable(e);
            }
        }

        return null;
    }

    /**
     * Both keys must be present. A key that is present but whose value cannot be read as a double
     * becomes 0.0 rather than making the result null.
     */
    public static LatLng jsonToLatLng(JSONObject json)
    {
        if (null != json)
        {
            if (hasKey(json, "lat") && hasKey(json, "lng"))
            {
                return new LatLng(getDoubleOr(json, "lat", 0.0), getDoubleOr(json, "lng", 0.0));
            }
        }

        return null;
    }

    /**
     * Writes the same "lat"/"lng" keys that jsonToLatLng reads, so the two methods round-trip.
     */
    public static JSONObject latLngToJson(LatLng latLng)
    {
        JSONObject json = null;

        if (null != latLng)
        {
            json = new JSONObject();
            putDouble(json, "lat", latLng.latitude);
            putDouble(json, "lng", latLng.longitude);
        }

        return json;
    }

    /**
     * Accepts only a Boolean or the strings "true"/"false" in any case. Inputs such as "yes", "1",
     * 1 or null return def.
     */
    public static Boolean asBoolean(Object o, Boolean def)
    {
        try
        {
            if (o instanceof Boolean)
            {
                return (Boolean) o;
            }
            else if (o instanceof String)
            {
                final String str = (String) o;

                if ("true".equalsIgnoreCase(str))
                {
                    return Boolean.TRUE;
                }
                else if ("false".equalsIgnoreCase(str))
                {
                    return Boolean.FALSE;
                }
            }
        }
        catch (Exception ex)
        {
            // Nothing
        }

        return def;
    }

    /**
     * Any Number is widened with doubleValue. A string is passed to MyUtils.parseDouble and its
     * result returned, and anything that throws falls back to def.
     */
    public static Double asDouble(Object o, Double def)
    {
        try
        {
            if (o instanceof Double)
            {
                return (Double) o;
            }
            else if (o instanceof Number)
            {
                return ((Number) o).doubleValue();
            }
            else if (o instanceof String)
            {
                return MyUtils.parseDouble((String) o);
            }
        }
        catch (Exception ex)
        {
            // Nothing
        }

        return def;
    }

    /**
     * A Number is narrowed with intValue, which truncates 3.9 to 3 and wraps values outside the
     * int range. A string is parsed as a double first, so "3.9" also gives 3. A null parse result
     * throws on intValue and so also yields def.
     */
    public static Integer asInteger(Object o, Integer def)
    {
        try
        {
            if (o instanceof Integer)
            {
                return (Integer) o;
            }
            else if (o instanceof Number)
            {
                return ((Number) o).intValue();
            }
            else if (o instanceof String)
            {
                return MyUtils.parseDouble((String) o).intValue();
            }
        }
        catch (Exception ex)
        {
            // Nothing
        }

        return def;
    }

    /**
     * Same path as asInteger but narrowing to long. A string such as "2.7" gives 2.
     */
    public static Long asLong(Object o, Long def)
    {
        try
        {
            if (o instanceof Long)
            {
                return (Long) o;
            }
            else if (o instanceof Number)
            {
                return ((Number) o).longValue();
            }
            else if (o instanceof String)
            {
                return MyUtils.parseDouble((String) o).longValue();
            }
        }
        catch (Exception ex)
        {
            // Nothing
        }

        return def;
    }

    /**
     * JSONObject.NULL maps to null rather than def, and only a real null input returns def. Other
     * objects use String.valueOf, so 42 becomes "42".
     */
    public static String asString(Object o, String def)
    {
        try
        {
            if (o instanceof String)
            {
                return (String) o;
            }
            else if (null != o)
            {
                return JSONObject.NULL.equals(o) ? null : String.valueOf(o);
            }
        }
        catch (Exception ex)
        {
            // Nothing
        }

        return def;
    }

    /**
     * Like extractJsonString, the last occurrence of the key wins. The lazy match ends at the
     * first "]", so a nested array such as [[1],[2]] is captured as "[[1]", which fails to parse
     * and returns null.
     */
    public static JSONArray extractJsonArray(String text, String key)
    {
        if (null != text)
        {
            try
            {
                final Pattern pattern = Pattern.compile(".*\\s*\"" + key + "\"\\s*[:]\\s*([\\[].*?[]]).*", Pattern.DOTALL);
                final Matcher matcher = pattern.matcher(text);

                if (matcher.find())
                {
                    return parseJsonArray(matcher.group(1));
                }
            }
            catch (Exception e)
            {
                DebugLog.logThrowable(e);
            }
        }

        return null;
    }

    /**
     * Text that is not a valid JSON array returns null without logging.
     */
    public static JSONArray parseJsonArray(String text)
    {
        if (null != text)
        {
            try
            {
                return new JSONArray(text);
            }
            catch (Exception e)
            {
                // Nothing
            }
        }

        return null;
    }

    public static String arrayToString(JSONArray jsonArray)
    {
        String result = null;

        if (null != jsonArray)
        {
            try
            {
                result = jsonArray.toString();
            }
            catch (Exception x)
            {
                DebugLog.logThrowable(x);
            }
        }

        return result;
    }

    /**
     * A missing key, or a value org.json cannot read as a boolean, leaves the fallback.
     */
    public static boolean getBooleanOr(JSONObject json, String key, boolean fallback)
    {
        boolean v = fallback;

        if (null != json)
        {
            try
            {
                v = json.getBoolean(key);
            }
            catch (Exception x)
            {
                // Do nothing
            }
        }

        return v;
    }

    /**
     * A missing key, or a value org.json cannot read as a double, leaves the fallback.
     */
    public static double getDoubleOr(JSONObject json, String key, double fallback)
    {
        double v = fallback;

        if (null != json)
        {
            try
            {
                v = json.getDouble(key);
            }
            catch (Exception x)
            {
                // Do nothing
            }
        }

        return v;
    }

    /**
     * Returns null when the key is missing or holds anything other than an array.
     */
    public static JSONArray getJsonArray(JSONObject jsonObject, String key)
    {
        JSONArray jsonArray = null;

        if (null != jsonObject)
        {
            try
            {
                jsonArray = jsonObject.getJSONArray(key);
            }
            catch (Exception x)
            {
                // Do nothing
            }
        }

        return jsonArray;
    }

    /**
     * Returns null when the key is missing or holds anything other than an object.
     */
    public static JSONObject getJsonObject(JSONObject jsonObject, String key)
    {
        JSONObject result = null;

        if (null != jsonObject)
        {
            try
            {
                result = jsonObject.getJSONObject(key);
            }
            catch (Exception x)
            {
                // Do nothing
            }
        }

        return result;
    }

    /**
     * A missing key, or a value org.json cannot read as a long, leaves the fallback.
     */
    public static long getLongOr(JSONObject json, String key, long fallback)
    {
        long v = fallback;

        if (null != json)
        {
            try
            {
                v = json.getLong(key);
            }
            catch (Exception x)
            {
                // Do nothing
            }
        }

        return v;
    }

    /**
     * Indexes are range-checked first, so an out-of-range index returns null without logging. An
     * element that is not an object throws inside the try, is logged, and also returns null.
     */
    public static JSONObject getJsonObjectAt(JSONArray data, int index)
    {
        try
        {
            if ((null != data) && (index >= 0) && (data.length() > index))
            {
                return data.getJSONObject(index);
            }
        }
        catch (Exception e)
        {
            DebugLog.logThrowable(e);
        }

        return null;
    }

    /**
     * A missing key, or a value org.json cannot read as a string, leaves the fallback.
     */
    public static String getStringOr(JSONObject json, String key, String fallback)
    {
        String v = fallback;

        if (null != json)
        {
            try
            {
                v = json.getString(key);
            }
            catch (Exception x)
            {
                // Do nothing
            }
        }

        return v;
    }

    /**
     * Reads the text with a null fallback, then parses it. The fallback is kept when the key is
     * missing, when parsing returns null, or when parsing throws.
     */
    public static UUID getUuidOr(JSONObject json, String key, UUID fallback)
    {
        UUID v = fallback;

        if (null != json)
        {
            try
            {
                UUID val = MyUtils.parseUuid(getStringOr(json, key, null));

                if (null != val)
                {
                    v = val;
                }
            }
            catch (Exception x)
            {
                // Do nothing
            }
        }

        return v;
    }

    /**
     * Returns false for a null json or a failed lookup, and otherwise what org.json's has reports.
     */
    public static boolean hasKey(JSONObject json, String key)
    {
        boolean v = false;

        if (null != json)
        {
            try
            {
                v = json.has(key);
            }
            catch (Exception x)
            {
                // Do nothing
            }
        }

        return v;
    }

    /**
     * A shallow merge in which keys from src overwrite the same keys in dst and other keys in dst
     * stay. Returns true even when src is empty, and false only for a null argument or an
     * exception. After an exception, dst may hold some of the copied keys.
     */
    public static boolean copyInto(JSONObject src, JSONObject dst)
    {
        boolean result = false;

        if (MyUtils.notNullAll(src, dst))
        {
            try
            {
                final Iterator<String> iter = src.keys();

                if (null != iter)
                {
                    while (iter.hasNext())
                    {
                        final String key = iter.next();

                        if (null != key)
                        {
                            final Object value = src.opt(key);

                            if (null != value)
                            {
                                dst.putOpt(key, value);
                            }
                        }
                    }
                }

                result = true;
            }
            catch (Exception e)
            {
                DebugLog.logThrowable(e);
            }
        }

        return result;
    }

    /**
     * Returns null for a null path. A null text from the read, or text that is not a JSON object,
     * also gives null through parseJson.
     */
    public static JSONObject readJsonFile(File path)
    {
        if (null != path)
        {
            final String jsonStr = FileUtils.readFile(path.getPath());
            return parseJson(jsonStr);
        }

        return null;
    }

    /**
     * Keys are converted with toString, so two map keys with the same text share one entry and the
     * later one in iteration order wins. A null value removes that key. The result is assigned
     * before the loop, so an exception returns a partly filled object rather than null.
     */
    public static JSONObject mapToJson(Map<?,?> map)
    {
        JSONObject result = null;

        if (null != map)
        {
            try
            {
                result = new JSONObject();

                for (final Map.Entry<?,?> entry : map.entrySet())
                {
                    if ((null != entry) && (null != entry.getKey()))
                    {
                        final String key = entry.getKey().toString();

                        if (null != entry.getValue())
                        {
                            result.put(key, JSONObject.wrap(entry.getValue()));
                        }
                        else
                        {
                            result.remove(key);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                DebugLog.logThrowable(e);
            }
        }

        return result;
    }

    /**
     * Delegates with unQuoteExtraCommas set to false.
     */
    public static JSONObject parseJson(String text)
    {
        return parseJsonSafe(text, false);
    }

    /**
     * Returns null, without logging, for null or unparseable text.
     */
    public static JSONObject parseJsonSafe(String text, boolean unQuoteExtraCommas)
    {
        if (null != text)
        {
            try
            {
                return new JSONObject(text);
            }
            catch (Exception e)
            {
                return null;
            }
        }

        return null;
    }

    /**
     * A null json gives null and an empty one gives an empty map. JSONObject.NULL values are
     * stored as null with their key kept. Nested objects and arrays stay as org.json types. An
     * exception returns the entries added so far.
     */
    public static Map<String, Object> toMap(JSONObject json)
    {
        Map<String, Object> map = null;

        if (MyUtils.isNotNull(json))
        {
            try
            {
                final Iterator<String> iter = json.keys();

                if (null != iter)
                {
                    map = new ChangeTrackingMap<String, Object>();

                    while (iter.hasNext())
                    {
                        final String key = iter.next();

                        if (null != key)
                        {
                            Object value = json.opt(key);

                            if (JSONObject.NULL.equals(value))
                            {
                                value = null;
                            }

                            map.put(key, value);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                DebugLog.logThrowable(e);
            }
        }

        return map;
    }

    public static String toPrettyString(JSONObject json)
    {
        String result = null;

        if (null != json)
        {
            try
            {
                // Indents each nesting level by three spaces.
                result = json.toString(3);
            }
            catch (Exception x)
            {
                DebugLog.logThrowable(x);
            }
        }

        return result;
    }

    /**
     * The only put method here that returns nothing, so it cannot be chained.
     */
    public static void putBoolean(JSONObject json, String key, boolean value)
    {
        if (null != json)
        {
            try
            {
                json.put(key, value);
            }
            catch (Exception e)
            {
                DebugLog.logThrowable(e);
            }
        }
    }

    /**
     * org.json rejects NaN and infinite doubles. That exception is logged and the key is left
     * unchanged.
     */
    public static JSONObject putDouble(JSONObject json, String key, double value)
    {
        if (null != json)
        {
            try
            {
                json.put(key, value);
            }
            catch (Exception e)
            {
                DebugLog.logThrowable(e);
            }
        }

        return json;
    }

    /**
     * A null value removes the key, as org.json's put does.
     */
    public static JSONObject putJsonArray(JSONObject jsonObject, String key, JSONArray value)
    {
        if (null != jsonObject)
        {
            try
            {
                jsonObject.put(key, value);
            }
            catch (Exception e)
            {
                DebugLog.logThrowable(e);
            }
        }

        return jsonObject;
    }

    /**
     * Adds value as one nested element rather than appending its items: appending [3,4] to [1,2]
     * gives [1,2,[3,4]]. A null on either side does nothing.
     */
    public static void appendArray(JSONArray json, JSONArray value)
    {
        if (null != json)
        {
            if (null != value)
            {
                try
                {
                    json.put(value);
                }
                catch (Exception e)
                {
                    DebugLog.logThrowable(e);
                }
            }
        }
    }

    /**
     * A null value removes the key, as org.json's put does.
     */
    public static JSONObject putJsonObject(JSONObject jsonObject, String key, JSONObject value)
    {
        if (null != jsonObject)
        {
            try
            {
                jsonObject.put(key, value);
            }
            catch (Exception e)
            {
                DebugLog.logThrowable(e);
            }
        }

        return jsonObject;
    }

    public static JSONObject putLong(JSONObject json, String key, long value)
    {
        if (null != json)
        {
            try
            {
                json.put(key, value);
            }
            catch (Exception e)
            {
                DebugLog.logThrowable(e);
            }
        }

        return json;
    }

    /**
     * Appends value as the last element, and a null value is skipped instead of being added.
     */
    public static void appendObject(JSONArray json, JSONObject value)
    {
        if (null != json)
        {
            if (null != value)
            {
                try
                {
                    json.put(value);
                }
                catch (Exception e)
                {
                    DebugLog.logThrowable(e);
                }
            }
        }
    }
}
