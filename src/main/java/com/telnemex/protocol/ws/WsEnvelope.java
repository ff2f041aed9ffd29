/*
 * Read-only frame whose data is kept as a raw Gson JsonObject rather than a typed payload, so one
 * class serves every frame type.
 */
package com.telnemex.protocol.ws;

import com.google.gson.JsonObject;

/**
 * Server-to-client frame {type, data}. data is null for types that carry no payload.
 */
public class WsEnvelope {

    private String type;
    private JsonObject data;

    public String getType() { return type; }
    public JsonObject getData() { return data; }
}
