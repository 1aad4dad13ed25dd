// Stand-in for the TTP client library, which no registry serves: it issues sessions and tokens
// itself instead of asking the dispatcher server. Only the members that the providers call.
package org.dalsavik.ttp.client.main;

import java.util.UUID;

import org.dalsavik.ttp.client.commons.model.N_S;
import org.dalsavik.ttp.client.commons.model.token.Common_N_T;
import org.dalsavik.ttp.client.commons.model.token.N_TR;

public class TtpClient {

    private static final TtpClient INSTANCE = new TtpClient();

    public static TtpClient INST() {
        return INSTANCE;
    }

    public N_TR getSessionAndToken(N_S session, Common_N_T tokenRequest) throws Exception {
        return getSessionAndToken(session, tokenRequest, null);
    }

    public N_TR getSessionAndToken(N_S session, Common_N_T tokenRequest, String apiKey) throws Exception {
        return new N_TR(UUID.randomUUID().toString(), UUID.randomUUID().toString(), session, tokenRequest, apiKey);
    }
}
