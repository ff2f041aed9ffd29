package com.telnemex.core.identity;

/**
 * Composite that writes to both the primary store and the file backup,
 * and reads through the chain {@code primary -> file -> null}.
 *
 * <p>Behavior:
 * <ul>
 *   <li>{@link #put} writes to BOTH primary and fallback. If primary fails
 *       the write still lands in fallback; primary is the canonical store
 *       and will pick up the key on the next read.</li>
 *   <li>{@link #get} first asks primary. On null/length-mismatch it asks
 *       fallback. If fallback succeeds, the key is written back into
 *       primary so future reads find it there.</li>
 *   <li>{@link #wipe} removes the key from both stores.</li>
 * </ul>
 */
final class BackupSecretStore implements SecretStore {
    private final SecretStore primary;
    private final FallbackSecretStore fallback;

    BackupSecretStore(SecretStore primary) {
        this.primary = primary;
        // The fallback is always the file store built here; callers choose only the primary.
        this.fallback = new FallbackSecretStore();
    }

    @Override public void put(String account, byte[] keyBytes) {
        // Primary first — it's the canonical record. If primary fails,
        // we still wrote to fallback below so the write is not lost.
        try {
            primary.put(account, keyBytes);
        } catch (RuntimeException e) {
            System.err.println(
                    "[MyFriends/identity] primary store put failed: " + e.getClass().getSimpleName()
                    + ": " + e.getMessage() + " — writes go to fallback only");
        }
        // Not guarded, so a fallback failure reaches the caller even when primary succeeded.
        fallback.put(account, keyBytes);
    }

    @Override public byte[] get(String account) {
        byte[] key = primary.get(account);
        // Only a 32-byte key counts as present. Any other length is treated like a miss and falls
        // through to the fallback.
        if (key != null && key.length == 32) {
            // Primary has it: refresh fallback so it never lags behind.
            try { fallback.put(account, key); } catch (RuntimeException ignored) { /* best-effort */ }
            return key;
        }
        if (key == null) {
            System.err.println("[MyFriends/identity] primary store returned null for account="
                    + account + " — trying fallback");
        } else {
            System.err.println("[MyFriends/identity] primary store returned wrong length ("
                    + key.length + ") for account=" + account + " — trying fallback");
        }
            // A fallback key must pass the same 32-byte rule; fallback read errors are not caught
            // here.
            byte[] fbKey = fallback.get(account);
            if (fbKey != null && fbKey.length == 32) {
                System.err.println("[MyFriends/identity] fallback store has the key — restoring primary");
                // Best-effort: the fallback key is still returned if writing it back to primary
                // fails.
                try { primary.put(account, fbKey); }
                catch (RuntimeException e) {
                    System.err.println("[MyFriends/identity] primary store restore failed: "
                            + e.getMessage() + " — continuing with fallback");
                }
                return fbKey;
            }
        System.err.println("[MyFriends/identity] fallback store also returned null — "
                + "key does not exist yet or both stores are empty");
        // Null means neither store holds a 32-byte key for the account.
        return null;
    }

    @Override public void wipe(String account) {
        // Primary errors are ignored so the fallback copy is still removed.
        try { primary.wipe(account); } catch (RuntimeException ignored) { /* keep going */ }
        fallback.wipe(account);
    }

    /**
     * A primary named "x" reports "x+fallback".
     */
    @Override public String backendName() { return primary.backendName() + "+fallback"; }
}
