/*
 * Runs the host-side checks as a plain main program. Each responder test builds its own fake
 * signaling channel that records sent message types, a fake punch controller with a fixed verified
 * endpoint, a reverse generator and a responder. It then feeds messages straight into
 * onPreflightMessage and checks the recorded replies and generator state. The burst-binding and
 * active-guard tests call PreflightSecurity directly, without a responder. Every result goes
 * through check, which counts failures in a static field; main exits with status 1 if any check
 * failed.
 */
package com.telnemex.core.network.preflight;

import com.google.gson.JsonObject;
import com.telnemex.core.network.preflight.infra.PreflightProtocol;
import com.telnemex.core.network.preflight.infra.PreflightSecurity;
import com.telnemex.core.network.preflight.load.HostReverseGenerator;
import com.telnemex.core.network.preflight.load.TrafficProfile;
import com.telnemex.core.network.preflight.spi.PunchController;
import com.telnemex.core.network.preflight.spi.SignalingChannel;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Самотест host-стороны ({@link HostPreflightResponder}): START→ACK+reverse,
 * гейт без {@code verified}, DONE останавливает reverse и шлёт DONE_ACK,
 * rate-limit, привязка цели burst, взаимное исключение активного preflight.
 */
public final class HostPreflightSelfTest {
    private HostPreflightSelfTest() {}

    /**
     * Static and never reset, so it accumulates across all tests in one run of main.
     */
    private static int failures = 0;

    private static final class FakeSignaling implements SignalingChannel {
        /**
         * Only types are recorded and payloads are dropped, so tests can check which replies were
         * sent and how many, but not their contents.
         */
        final List<String> sent = new ArrayList<String>();
        @Override public void send(String type, JsonObject payload) { sent.add(type); }
        /**
         * Registration is a no-op because the tests deliver messages by calling the responder
         * directly.
         */
        @Override public void addListener(SignalingChannel.Listener l) { /* не используется */ }
    }

    private static final class FakePunch implements PunchController {
        private final InetSocketAddress verified;

        FakePunch(InetSocketAddress verified) { this.verified = verified; }

        @Override public InetSocketAddress verifiedEndpoint() { return verified; }
        /**
         * Connected exactly when a verified endpoint was given, so FakePunch(null) models a peer
         * that was never punched.
         */
        @Override public boolean isConnected() { return verified != null; }
    }

    public static void main(String[] args) {
        testStartAckAndReverse();
        testGateBlocksWithoutPunch();
        testDoneStopsAndAcks();
        testRateLimit();
        testBurstTargetBinding();
        testActiveGuard();
        // Each check prints its result as it runs; the failure count here only decides the exit
        // status.
        if (failures > 0) {
            System.err.println("HostPreflightSelfTest: " + failures + " FAILURE(S)");
            System.exit(1);
        }
        System.out.println("HostPreflightSelfTest: ALL PASSED");
    }

    /** START при верифицированном адресе → ACK отправлен, reverse запущен. */
    private static void testStartAckAndReverse() {
        InetSocketAddress peer = new InetSocketAddress("203.0.113.7", 40001);
        FakeSignaling sig = new FakeSignaling();
        PunchController punch = new FakePunch(peer);
        HostReverseGenerator rev = new HostReverseGenerator(null,
                TrafficProfile.generic(), punch, new PreflightSecurity(), null);
        HostPreflightResponder r = new HostPreflightResponder(sig, rev, punch,
                new PreflightSecurity(), "guest-1", null);

        // The claimed endpoint equals the verified one, but the responder takes the reverse target
        // only from FakePunch.
        r.onPreflightMessage("PREFLIGHT_START", startPayload(peer));
        check("START\u2192ACK \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d",
                sig.sent.contains("PREFLIGHT_ACK"));
        check("START\u2192reverse \u0437\u0430\u043f\u0443\u0449\u0435\u043d", rev.isRunning());
    }

    /** Гейт: без верифицированного адреса ACK не шлётся, reverse не стартует. */
    private static void testGateBlocksWithoutPunch() {
        FakeSignaling sig = new FakeSignaling();
        PunchController punch = new FakePunch(null);
        HostReverseGenerator rev = new HostReverseGenerator(null,
                TrafficProfile.generic(), punch, new PreflightSecurity(), null);
        HostPreflightResponder r = new HostPreflightResponder(sig, rev, punch,
                new PreflightSecurity(), "guest-2", null);

        // With no verified endpoint the responder passes null to reverse.start. The test expects
        // that start to fail, which leaves the ACK unsent and the generator stopped.
        r.onPreflightMessage("PREFLIGHT_START", startPayload(null));
        check("gate: \u0431\u0435\u0437 \u043f\u0440\u043e\u0431\u0438\u0442\u0438\u044f \u041d\u0415\u0422 ACK",
                !sig.sent.contains("PREFLIGHT_ACK"));
        check("gate: reverse \u041d\u0415 \u0437\u0430\u043f\u0443\u0449\u0435\u043d", !rev.isRunning());
    }

    /** DONE останавливает reverse и шлёт PREFLIGHT_DONE_ACK. */
    private static void testDoneStopsAndAcks() {
        InetSocketAddress peer = new InetSocketAddress("203.0.113.8", 40002);
        FakeSignaling sig = new FakeSignaling();
        PunchController punch = new FakePunch(peer);
        HostReverseGenerator rev = new HostReverseGenerator(null,
                TrafficProfile.generic(), punch, new PreflightSecurity(), null);
        HostPreflightResponder r = new HostPreflightResponder(sig, rev, punch,
                new PreflightSecurity(), "guest-3", null);

        // START must come first so that there is a running reverse for DONE to stop; the last
        // check then shows it stopped.
        r.onPreflightMessage("PREFLIGHT_START", startPayload(peer));
        r.onPreflightMessage("PREFLIGHT_DONE", new JsonObject());
        check("DONE\u2192DONE_ACK \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d",
                sig.sent.contains("PREFLIGHT_DONE_ACK"));
        check("DONE\u2192reverse \u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d", !rev.isRunning());
    }

    /** Rate-limit по peerId: первые N_MAX стартов приняты, (N_MAX+1)-й отклонён. */
    private static void testRateLimit() {
        InetSocketAddress peer = new InetSocketAddress("203.0.113.9", 40003);
        PunchController punch = new FakePunch(peer);
        PreflightSecurity sec = new PreflightSecurity();
        FakeSignaling sig = new FakeSignaling();

        // With RATE_LIMIT_N_MAX = 3, the first three STARTs should each yield an ACK and the
        // fourth none, so the ACK count should stay at 3.
        int nMax = PreflightConfig.RATE_LIMIT_N_MAX;
        // N_MAX стартов подряд от одного peerId с общим PreflightSecurity.
        for (int i = 0; i < nMax; i++) {
            // Each round gets a fresh generator and responder but shares sec and the "flooder"
            // peerId, so rate-limit state carries over between rounds while no generator is
            // reused.
            HostReverseGenerator rev = new HostReverseGenerator(null,
                    TrafficProfile.generic(), punch, new PreflightSecurity(), null);
            HostPreflightResponder r = new HostPreflightResponder(sig, rev, punch, sec, "flooder", null);
            r.onPreflightMessage("PREFLIGHT_START", startPayload(peer));
        }
        // All rounds share one FakeSignaling, so ACKs are counted over the whole list rather than
        // per responder.
        int ackAfterNMax = countAcks(sig.sent);
        check("rate-limit: \u043f\u0435\u0440\u0432\u044b\u0435 N_MAX \u043f\u0440\u0438\u043d\u044f\u0442\u044b (ACK="
                + ackAfterNMax + ")", ackAfterNMax == nMax);

        // (N_MAX+1)-й старт — лимит исчерпан, ACK не отправляется.
        HostReverseGenerator rev = new HostReverseGenerator(null,
                TrafficProfile.generic(), punch, new PreflightSecurity(), null);
        HostPreflightResponder r = new HostPreflightResponder(sig, rev, punch, sec, "flooder", null);
        r.onPreflightMessage("PREFLIGHT_START", startPayload(peer));
        // The count is compared with nMax again: an unchanged total means the extra START was
        // refused.
        check("rate-limit: (N_MAX+1) \u043e\u0442\u043a\u043b\u043e\u043d\u0451\u043d", countAcks(sig.sent) == nMax);
    }

    /**
     * Привязка цели burst: разрешено только при пробитом соединении
     * ({@code verified!=null}) и {@code target}, равном этому verified адресу.
     */
    private static void testBurstTargetBinding() {
        PreflightSecurity sec = new PreflightSecurity();
        InetSocketAddress peer = new InetSocketAddress("198.51.100.5", 50000);
        InetSocketAddress other = new InetSocketAddress("198.51.100.6", 50000);
        PunchController connected = new FakePunch(peer);
        PunchController offline = new FakePunch(null);
        // The four cases cover a matching target, a different address with the same port, an
        // unpunched peer and a null target.
        check("bind: target==verified \u2192 allow", sec.isBurstTargetAllowed(connected, peer));
        check("bind: target!=verified \u2192 deny (reflection)", !sec.isBurstTargetAllowed(connected, other));
        check("bind: \u043d\u0435 \u043f\u0440\u043e\u0431\u0438\u0442\u043e \u2192 deny",
                !sec.isBurstTargetAllowed(offline, peer));
        check("bind: null target \u2192 deny", !sec.isBurstTargetAllowed(connected, null));
    }

    /** Активный guard: второй tryBeginActive до endActive — BUSY. */
    private static void testActiveGuard() {
        PreflightSecurity sec = new PreflightSecurity();
        check("active: \u043f\u0435\u0440\u0432\u044b\u0439 \u0437\u0430\u043d\u044f\u043b \u0441\u043b\u043e\u0442",
                sec.tryBeginActive());
        check("active: \u0432\u0442\u043e\u0440\u043e\u0439 \u0437\u0430\u043d\u044f\u0442 \u2192 BUSY",
                !sec.tryBeginActive());
        // Releasing the slot must let the next tryBeginActive succeed; the final endActive leaves
        // this instance free again.
        sec.endActive();
        check("active: \u043f\u043e\u0441\u043b\u0435 end \u0441\u043d\u043e\u0432\u0430 \u0441\u0432\u043e\u0431\u043e\u0434\u0435\u043d",
                sec.tryBeginActive());
        sec.endActive();
    }

    /** Строит START-payload ({@code "exch"} + опциональный адрес). */
    private static JsonObject startPayload(InetSocketAddress claimed) {
        JsonObject o = new JsonObject();
        o.addProperty("exch", "exch-abc");
        // A null argument leaves only the "exch" field, which is the form the gate test sends.
        if (claimed != null) PreflightProtocol.putEndpoint(o, claimed);
        return o;
    }

    private static int countAcks(List<String> sent) {
        int n = 0;
        // Exact comparison keeps PREFLIGHT_DONE_ACK out of the count.
        for (int i = 0; i < sent.size(); i++) {
            if ("PREFLIGHT_ACK".equals(sent.get(i))) n++;
        }
        return n;
    }

    /**
     * A failed check does not stop the run: failures go to stderr, passes to stdout, and every
     * later check still executes.
     */
    private static void check(String name, boolean cond) {
        if (!cond) {
            failures++;
            System.err.println("  FAIL: " + name);
        } else {
            System.out.println("  ok:   " + name);
        }
    }
}
