package org.dalsavik.ttp.fhir.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Comparison of URLs as the terminology uses them.
 */
public final class UrlHelper {

    private UrlHelper() {
    }

    /**
     * @return true when both URLs are equal ignoring case and ignoring http against https, or both are null
     */
    public static boolean equalsIgnoreCaseAndHttpMismatch(String url1, String url2) {
        return StringUtils.equalsIgnoreCase(withHttpScheme(url1), withHttpScheme(url2));
    }

    private static String withHttpScheme(String url) {
        return StringUtils.startsWithIgnoreCase(url, "https://") ? "http://" + url.substring("https://".length()) : url;
    }
}
