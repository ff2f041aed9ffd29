/*
 * Plain holder of TURN URIs and one username and password pair. Every field except guestTurnUriTls
 * has a setter, so the holder can be filled by hand as well as from a reply. Any field the reply
 * omits stays null, which is how an unset guest URI shows.
 */
package com.telnemex.protocol.ws;

/**
 * Short-lived TURN credentials from /v1/world/turn-credentials. The host allocates on turnUri
 * (UDP) or turnUriTls; a guest uses guestTurnUri/guestTurnUriTls when set. One username and password
 * serve every URI.
 */
public class ServerWorldTurnCredentials {

    private String turnUri;
    private String turnUriTls;
    private String guestTurnUri;
    private String guestTurnUriTls;
    private String username;
    private String password;

    public String getTurnUri() { return turnUri; }
    public void setTurnUri(String turnUri) { this.turnUri = turnUri; }
    public String getTurnUriTls() { return turnUriTls; }
    public void setTurnUriTls(String turnUriTls) { this.turnUriTls = turnUriTls; }
    public String getGuestTurnUri() { return guestTurnUri; }
    public void setGuestTurnUri(String guestTurnUri) { this.guestTurnUri = guestTurnUri; }
    public String getGuestTurnUriTls() { return guestTurnUriTls; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
}
