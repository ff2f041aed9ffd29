/*
 * Reports a failed world connection attempt, tagged with the WORLD_CONNECTION_FAILED constant
 * name. It carries the session, the method tried, an error code and the elapsed time.
 */
package com.telnemex.protocol.ws;

public class ClientWorldConnectionFailed {
    private String type = WsType.WORLD_CONNECTION_FAILED.name();
    private String sessionId;
    /**
     * Raw text. ConnectionMethod.fromString matches ICE_DIRECT or TURN_RELAY ignoring case, and
     * returns null otherwise.
     */
    private String methodAttempted;
    private String errorCode;
    /**
     * Primitive int, so an unset value reads as 0 rather than unknown.
     */
    private int elapsedMs;

    public String getType() { return type; }
    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
    public String getMethodAttempted() { return methodAttempted; }
    public void setMethodAttempted(String methodAttempted) { this.methodAttempted = methodAttempted; }
    public String getErrorCode() { return errorCode; }
    public void setErrorCode(String errorCode) { this.errorCode = errorCode; }
    public int getElapsedMs() { return elapsedMs; }
    public void setElapsedMs(int elapsedMs) { this.elapsedMs = elapsedMs; }
}
