/*
 * IdentityMirror that reports itself unsupported and keeps nothing: save returns false, load
 * returns null and wipe does nothing.
 */
package com.telnemex.core.identity;

final class NoOpIdentityMirror implements IdentityMirror {
    @Override public boolean isSupported() { return false; }
    @Override public boolean save(byte[] blob) { return false; }
    @Override public byte[] load() { return null; }
    @Override public void wipe() {}
    @Override public String backendName() { return "noop"; }
}
