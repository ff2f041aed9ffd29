/*
 * Tells clients the config version through a CONFIG_UPDATE-tagged frame holding one int.
 */
package com.telnemex.protocol.ws;

public class ServerConfigUpdate {
    private String type = WsType.CONFIG_UPDATE.name();
    private int configVersion;

    public String getType() { return type; }
    public int getConfigVersion() { return configVersion; }
    public void setConfigVersion(int configVersion) { this.configVersion = configVersion; }
}
