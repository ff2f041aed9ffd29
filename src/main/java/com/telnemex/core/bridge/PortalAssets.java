/*
 * Lookup of text by key and of texture bytes by path, plus a texture existence check.
 */
package com.telnemex.core.bridge;

public interface PortalAssets {
    String getText(String key);
    byte[] getTextureBytes(String path);
    boolean hasTexture(String path);
}
