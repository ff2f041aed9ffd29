/*
 * Stores, reads and deletes per-account key bytes in the Linux secret service by running the
 * secret-tool command with the attributes schema=SCHEMA and account=<account>. Each key is kept as
 * one base64 line. put encodes the key and pipes it to secret-tool store, and get collects the
 * lookup output and decodes it. put reports failure by throwing IdentityException, while get and
 * wipe swallow errors, with get answering null. isAvailable is a static probe that callers can run
 * before choosing this backend.
 */
package com.telnemex.core.identity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

/**
 * libsecret backend for Linux, driven through the {@code secret-tool} CLI.
 *
 * <p>This class is best-effort. {@link #isAvailable()} returns {@code false}
 * on any failure so the caller can fall back to another backend.</p>
 */
final class LinuxLibsecretSecretStore implements SecretStore {

    /**
     * Value of the schema attribute that put, get and wipe all match on together with the account
     * attribute, so changing it orphans entries already stored.
     */
    private static final String SCHEMA = "com.telnemex.MachineIdentity";

    /**
     * Checks that the {@code secret-tool} binary is present and runs.
     */
    static boolean isAvailable() {
        try {
            // stderr is merged into stdout so that a single stream carries all output.
            Process p = new ProcessBuilder("secret-tool", "--version")
                    .redirectErrorStream(true).start();
            // Waits at most 2 seconds; a process that hangs is killed and counted as unavailable.
            if (!p.waitFor(2, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return false;
            }
            return p.exitValue() == 0;
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    @Override
    public void put(String account, byte[] keyBytes) {
        String b64 = Base64.getEncoder().encodeToString(keyBytes);
        ProcessBuilder pb = new ProcessBuilder(
                "secret-tool", "store",
                "--label", "MyFriends machine identity",
                "schema", SCHEMA,
                "account", account);
        try {
            Process p = pb.start();
            // secret-tool reads the stored value as a single line on stdin.
            try (OutputStreamWriter w = new OutputStreamWriter(
                    p.getOutputStream(), StandardCharsets.UTF_8)) {
                w.write(b64);
                w.write('\n');
            }
            // The writer is already closed at this point, so secret-tool has seen end of input
            // before the wait, which is capped at 5 seconds and kills the process on timeout. The
            // IdentityException thrown here and below passes through the catch, which wraps only
            // IOException and InterruptedException.
            if (!p.waitFor(5, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new IdentityException("libsecret: store timeout", null);
            }
            if (p.exitValue() != 0) {
                throw new IdentityException(
                        "libsecret: store exit=" + p.exitValue(), null);
            }
        } catch (IOException | InterruptedException e) {
            throw new IdentityException("libsecret: store failed", e);
        }
    }

    @Override
    public byte[] get(String account) {
        ProcessBuilder pb = new ProcessBuilder(
                "secret-tool", "lookup", "schema", SCHEMA, "account", account);
        pb.redirectErrorStream(false);
        try {
            Process p = pb.start();
            StringBuilder sb = new StringBuilder();
            // Output is read to end of stream before the timed wait. Lines are joined without
            // separators, so a base64 value split over several lines still decodes.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(
                    p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            }
            if (!p.waitFor(5, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return null;
            }
            // Each of these gives null: a nonzero exit, as when no entry matches; empty output; or
            // text that is not valid base64, whose IllegalArgumentException is caught below.
            if (p.exitValue() != 0) return null;
            String b64 = sb.toString().trim();
            if (b64.isEmpty()) return null;
            return Base64.getDecoder().decode(b64);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void wipe(String account) {
        try {
            Process p = new ProcessBuilder("secret-tool", "clear",
                    "schema", SCHEMA, "account", account)
                    .start();
            // The exit status is not checked, and a process still running after 5 seconds is left
            // alone, so wipe returns without knowing whether the entry was removed.
            p.waitFor(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            // never propagate
        }
    }

    @Override
    public String backendName() {
        return "libsecret";
    }

    private static void closeQuietly(OutputStream os) {
        if (os == null) return;
        try { os.close(); } catch (IOException e) { /* ignore */ }
    }
}
