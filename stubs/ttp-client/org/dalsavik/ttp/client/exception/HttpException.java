// Stand-in for the TTP client library's HTTP error (see main.TtpClient).
package org.dalsavik.ttp.client.exception;

public class HttpException extends Exception {

    private final int responseCode;

    public HttpException(int responseCode, String message) {
        super(message);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
