package com.telnemex.core.identity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

/**
 * Linux mirror backend — stores the IdentityRecord blob in
 * the desktop secret service via {@code secret-tool}.
 *
 * <p>We write the base64-encoded blob to stdin; {@code secret-tool store}
 * places it under the schema + account attributes. Lookup uses the
 * same attributes.</p>
 *
 * <p>Best-effort: if the secret store is unavailable, the mirror reports
 * unsupported and every operation is a no-op.</p>
 */
final class LinuxLibsecretMirror implements IdentityMirror {

  /**
   * Lookup and clear match on these same attribute values; changing either leaves blobs already
   * stored unreachable.
   */
  private static final String SCHEMA = "com.telnemex.MachineIdentity.blob";
  private static final String ACCOUNT = "default";

  @Override
  public boolean isSupported() {
    return OsPaths.isLinux() && LinuxLibsecretSecretStore.isAvailable();
  }

  @Override
  public boolean save(byte[] encryptedBlob) {
    // Empty blobs are refused, so an empty lookup result in load always means nothing is stored.
    if (!isSupported() || encryptedBlob == null || encryptedBlob.length == 0) return false;
    // Base64 because secret-tool reads the secret as text from stdin.
    String b64 = Base64.getEncoder().encodeToString(encryptedBlob);
    ProcessBuilder pb = new ProcessBuilder(
      "secret-tool", "store", "--label", "MyFriends identity blob",
      "schema", SCHEMA,
      "account", ACCOUNT
    );
    try {
      Process p = pb.start();
      // Closing stdin marks the end of the secret; until then secret-tool does not exit.
      try (OutputStreamWriter w = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8)) {
        w.write(b64);
        w.write('\n');
      }
      if (!p.waitFor(5, TimeUnit.SECONDS)) {
        p.destroyForcibly();
        return false;
      }
      return p.exitValue() == 0;
    } catch (IOException | InterruptedException e) {
      return false;
    }
  }

  @Override
  public byte[] load() {
    if (!isSupported()) return null;
    ProcessBuilder pb = new ProcessBuilder(
      "secret-tool", "lookup",
      "schema", SCHEMA,
      "account", ACCOUNT
    );
    // stderr stays separate so error text never mixes into the base64 payload.
    pb.redirectErrorStream(false);
    try {
      Process p = pb.start();
      StringBuilder sb = new StringBuilder();
      try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
        String line;
        while ((line = br.readLine()) != null) sb.append(line);
      }
      if (!p.waitFor(5, TimeUnit.SECONDS)) {
        p.destroyForcibly();
        return null;
      }
      if (p.exitValue() != 0) return null;
      String b64 = sb.toString().trim();
      if (b64.isEmpty()) return null;
      return Base64.getDecoder().decode(b64);
    } catch (Exception e) {
      return null;
    }
  }

  @Override
  public void wipe() {
    if (!isSupported()) return;
    try {
      // Exit status and timeout are not checked; failure stays silent, as the interface allows.
      new ProcessBuilder("secret-tool", "clear",
        "schema", SCHEMA, "account", ACCOUNT).start().waitFor(5, TimeUnit.SECONDS);
    } catch (Exception ignored) {}
  }

  @Override
  public String backendName() { return "libsecret"; }
}
