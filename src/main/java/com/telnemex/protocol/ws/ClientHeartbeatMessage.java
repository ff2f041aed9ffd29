/*
 * Describes a periodic client status frame as a bean. The type tag is fixed to the HEARTBEAT
 * constant name, and the other fields are optional strings the sender fills in.
 */
package com.telnemex.protocol.ws;

public class ClientHeartbeatMessage {
    /**
     * Set from WsType.HEARTBEAT.name(), so the tag text always matches the enum, and
     * WsType.fromString maps it back. No setter is declared.
     */
    private String type = WsType.HEARTBEAT.name();
    private String installId;
    /**
     * Free text. If it is parsed with GameStatus.fromString, unknown or null values become
     * MAIN_MENU.
     */
    private String status;
    private String packExactHash;
    private String mcVersion;
    private String loaderType;
    /**
     * Left null when no setter call supplies a session id.
     */
    private String worldSessionId;

    public String getType() { return type; }
    public String getInstallId() { return installId; }
    public void setInstallId(String installId) { this.installId = installId; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getPackExactHash() { return packExactHash; }
    public void setPackExactHash(String packExactHash) { this.packExactHash = packExactHash; }
    public String getMcVersion() { return mcVersion; }
    public void setMcVersion(String mcVersion) { this.mcVersion = mcVersion; }
    public String getLoaderType() { return loaderType; }
    public void setLoaderType(String loaderType) { this.loaderType = loaderType; }
    public String getWorldSessionId() { return worldSessionId; }
    public void setWorldSessionId(String worldSessionId) { this.worldSessionId = worldSessionId; }
}
