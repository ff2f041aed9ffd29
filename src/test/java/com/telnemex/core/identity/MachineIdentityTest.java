/*
 * Checks that the identity store gives one stable identity per machine and a different identity on
 * another machine. The test method calls runMachine, which starts a child JVM in a private mount
 * namespace running this class's main, and then compares the lines main prints. Each line is the
 * install id, the public key and the key-store backend, separated by spaces. Calls with the same
 * name share one folder, so a later run sees the files an earlier run wrote.
 */
package com.telnemex.core.identity;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The identity is bound to the machine (/etc/machine-id, the seed under /var/lib, the identity
 * folder under the home). Each "machine" here is a child JVM in its own mount namespace with its
 * own /etc/machine-id and /var/lib bind-mounted and its own user.home, as a second client on one
 * machine is run; so the test needs root and unshare.
 */
class MachineIdentityTest {

    /**
     * JUnit supplies one fresh folder per test, shared by every runMachine call in that test.
     */
    @TempDir Path tmp;

    /** Child side: two MachineIdentity instances in turn; prints installId and public key of each. */
    public static void main(String[] args) {
        // Two instances run in one process, so the second loadOrCreate has to find the record the
        // first one wrote.
        for (int i = 0; i < 2; i++) {
            MachineIdentity mi = new MachineIdentity(null);
            mi.loadOrCreate();
            IdentityRecord r = mi.getRecord();
            // A null install id prints as the word null, which the parent test checks against.
            System.out.println(r.installId + " " + r.devicePublicKeyB64 + " " + r.keyStoreBackend);
        }
    }

    private List<String> runMachine(String name, String machineId) throws Exception {
        Path dir = Files.createDirectories(tmp.resolve(name));
        Path mid = dir.resolve("machine-id");
        // Written only when absent, so a later call with a null machineId keeps the first id
        // instead of writing the text null.
        if (!Files.exists(mid)) Files.write(mid, (machineId + "\n").getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(dir.resolve("varlib"));
        Files.createDirectories(dir.resolve("home"));
        // The paths go in as sh positional arguments $0 to $4 instead of being spliced into the
        // script, so spaces in them need no quoting. unshare -m keeps the bind mounts out of the
        // host's namespace, and exec replaces the shell with the child JVM.
        ProcessBuilder pb = new ProcessBuilder("unshare", "-m", "sh", "-c",
                "mount --bind \"$0\" /etc/machine-id && mount --bind \"$1\" /var/lib && exec \"$2\" "
                        + "-Duser.home=\"$3\" -cp \"$4\" " + MachineIdentityTest.class.getName(),
                mid.toString(), dir.resolve("varlib").toString(),
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                dir.resolve("home").toString(), System.getProperty("java.class.path"));
        // Removed so that the identity lands under the child's user.home/.local/share, where the
        // assertion below expects it.
        pb.environment().remove("XDG_DATA_HOME");
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process p = pb.start();
        // Standard output is read to the end before waitFor, so a full pipe cannot stall the
        // child.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), "child failed: " + out);
        assertTrue(Files.exists(dir.resolve("home/.local/share/myfriends/identity.dat")));
        assertTrue(Files.exists(dir.resolve("varlib/myfriends/seed.bin")));
        return List.of(out.trim().split("\n"));
    }

    @Test
    void identityIsStableOnOneMachineAndDistinctOnAnother() throws Exception {
        boolean canUnshare;
        try {
            // Probes whether unshare -m works here; a missing binary throws IOException and counts
            // as no.
            canUnshare = new ProcessBuilder("unshare", "-m", "true").start().waitFor() == 0;
        } catch (java.io.IOException e) {
            canUnshare = false;
        }
        // Skips the test rather than failing it when the probe fails.
        assumeTrue(canUnshare, "needs root and unshare(1)");

        List<String> a = runMachine("a", "0123456789abcdef0123456789abcdef");
        String[] first = a.get(0).split(" ");
        assertNotEquals("null", first[0], "install id from the machine-id");
        assertNotNull(first[1]);
        assertEquals("software-ecdsa-p256", first[2]);
        assertEquals(a.get(0), a.get(1), "second loadOrCreate reads the same record");
        // A fresh JVM on the same folders has to print the same first line.
        assertEquals(a.get(0), runMachine("a", null).get(0), "and so does the next start");

        List<String> b = runMachine("b", "fedcba9876543210fedcba9876543210");
        String[] other = b.get(0).split(" ");
        assertNotEquals(first[0], other[0], "another machine-id gives another install id");
        assertNotEquals(first[1], other[1]);
    }
}
