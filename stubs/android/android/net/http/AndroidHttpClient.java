/*
 * Stand-in for android.net.http.AndroidHttpClient, which left the platform (Apache HTTP legacy)
 * and is not served as a package. Only the members that the app calls: parseDate, done for real
 * by httpclient's DateUtils, and close.
 */
package android.net.http;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public class AndroidHttpClient {

    /**
     * Milliseconds since the epoch of an HTTP date (RFC 1123, RFC 1036 or asctime form).
     *
     * @throws IllegalArgumentException when the text is not an HTTP date.
     */
    public static long parseDate(String dateString) {
        try {
            return DateUtils.parseDate(dateString).getTime();
        } catch (DateParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void close() {
    }
}
