/*
 * Collects string parameters for one named API method and renders them as a query string through
 * toString. Int values are stored as their decimal text, and isKey reports whether a non-null
 * value is held. Every method swallows any Throwable: put stores nothing, isKey returns false and
 * toString returns the text built so far.
 */
package join.condi.audios.sdk;

import android.support.v4.util.ArrayMap;

import java.net.URLEncoder;
import java.util.Map;

public class VKParams {
    /**
     * Putting an existing key again replaces its earlier value.
     */
    private ArrayMap<String, String> params = new ArrayMap<>();
    public final String method;

    public VKParams(String method) {
        this.method = method;
    }

    public void put(String key, String value) {
        try {
            params.put(key, value);
        } catch (Throwable e) {

        }
    }
    public void put(String key, int value) {
        try {
            params.put(key, String.valueOf(value));
        } catch (Throwable e) {

        }
    }
    public boolean isKey(String key) {
        try {
            return params.get(key) != null;
        } catch (Throwable e) {}
        return false;
    }
    /**
     * Joins pairs as key=value with &. Only values are URL-encoded, so {"q":"a b"} gives "q=a+b".
     * A key holding null is left out, as isKey treats it.
     */
    @Override
    public String toString() {
        String body = "";
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                // The & goes only before the second and later pairs, so a skipped null never
                // leaves a leading or doubled separator.
                if (body.length() != 0) {
                    body += "&";
                }
                body += entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "utf-8");
            }
        } catch (Throwable e) {}
        return body;
    }
}
