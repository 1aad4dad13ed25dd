// Stand-in for the TTP client library's token answer (see main.TtpClient): what was issued, and for whom.
package org.dalsavik.ttp.client.commons.model.token;

import org.dalsavik.ttp.client.commons.model.N_S;

public class N_TR {

    private final String sessionId;
    private final String tokenId;
    private final N_S session;
    private final Common_N_T tokenRequest;
    private final String apiKey;

    public N_TR(String sessionId, String tokenId, N_S session, Common_N_T tokenRequest, String apiKey) {
        this.sessionId = sessionId;
        this.tokenId = tokenId;
        this.session = session;
        this.tokenRequest = tokenRequest;
        this.apiKey = apiKey;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getTokenId() {
        return tokenId;
    }

    public N_S getSession() {
        return session;
    }

    public Common_N_T getTokenRequest() {
        return tokenRequest;
    }

    public String getApiKey() {
        return apiKey;
    }
}
