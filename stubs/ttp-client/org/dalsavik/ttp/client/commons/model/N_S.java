// Stand-in for the TTP client library's session model (see main.TtpClient): it keeps the user,
// for whom the stand-in client issues the token.
package org.dalsavik.ttp.client.commons.model;

public class N_S {

    private final String user;

    public N_S(String user, String authorizedUser, String ip, String client, String location) {
        this.user = user;
    }

    public String getUser() {
        return user;
    }
}
