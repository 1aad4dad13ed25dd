// Stand-in for the TTP client library's REST paths (see main.TtpClient).
package org.dalsavik.ttp.client.http;

public final class UrlConstants {

    /** path of the session resource of the dispatcher */
    public static final String path_N_S = "dispatcher/rest/session";

    private UrlConstants() {
    }
}
