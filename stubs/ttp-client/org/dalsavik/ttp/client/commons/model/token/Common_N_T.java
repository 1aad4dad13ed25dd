// Stand-in for the TTP client library's token request (see main.TtpClient); the providers only hand it on.
package org.dalsavik.ttp.client.commons.model.token;

public class Common_N_T {
}
