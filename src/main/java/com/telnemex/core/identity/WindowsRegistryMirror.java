/*
 * Adapts the static registry backup calls to IdentityMirror, passing each call through unchanged
 * and reporting its backend as "registry".
 */
package com.telnemex.core.identity;

/**
 * Thin IdentityMirror wrapper around WindowsRegistryBackup static API.
 */
final class WindowsRegistryMirror implements IdentityMirror {

    @Override
    public boolean isSupported() { return WindowsRegistryBackup.isSupported(); }

    @Override
    public boolean save(byte[] blob) { return WindowsRegistryBackup.save(blob); }

    @Override
    public byte[] load() { return WindowsRegistryBackup.load(); }

    @Override
    public void wipe() { WindowsRegistryBackup.wipe(); }

    @Override
    public String backendName() { return "registry"; }
}
