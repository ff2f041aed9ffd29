/*
 * Runs the host side of the preflight handshake. Once attach registers it with the signaling
 * channel, each incoming message type goes to a handler. START rate-limits the guest by peerId,
 * starts the reverse generator toward the punch-verified endpoint and replies ACK; DONE stops the
 * generator and replies DONE_ACK. The security object holds the per-peer request counts, and every
 * log call is skipped when nl is null.
 */
package com.telnemex.core.network.preflight;

import com.google.gson.JsonObject;
import com.telnemex.core.network.preflight.infra.PreflightProtocol;
import com.telnemex.core.network.preflight.infra.PreflightSecurity;
import com.telnemex.core.network.preflight.load.HostReverseGenerator;
import com.telnemex.core.network.preflight.spi.PunchController;
import com.telnemex.core.network.preflight.spi.SignalingChannel;
import com.telnemex.core.network.world.netlog.NetLog;

import java.net.InetSocketAddress;

/**
 * Host-сторона preflight: отвечает на {@code PREFLIGHT_START/DONE} гостя,
 * запускает и останавливает reverse-генератор.
 *
 * <p>Reverse стартует только на адрес, верифицированный {@link PunchController};
 * адрес, заявленный гостем в START, лишь попадает в лог.
 */
public final class HostPreflightResponder implements SignalingChannel.Listener {

    private final SignalingChannel signaling;
    private final HostReverseGenerator reverse;
    private final PunchController punch;
    private final PreflightSecurity security;
    private final String peerId;
    private final NetLog.Session nl;

    public HostPreflightResponder(SignalingChannel signaling, HostReverseGenerator reverse,
                                  PunchController punch, PreflightSecurity security,
                                  String peerId, NetLog.Session nl) {
        this.signaling = signaling;
        this.reverse = reverse;
        this.punch = punch;
        // A null security is replaced with a private instance, so its rate-limit counts are not
        // shared with any other responder.
        this.security = security != null ? security : new PreflightSecurity();
        this.peerId = peerId;
        this.nl = nl;
    }

    /**
     * Without this call no signaling messages reach the responder; the self-test skips it and
     * calls onPreflightMessage directly.
     */
    public void attach() {
        if (signaling != null) signaling.addListener(this);
    }

    @Override
    public void onPreflightMessage(String type, JsonObject p) {
        // Null and unrecognised message types fall through every branch and are ignored.
        if (type == null) return;
        if ("PREFLIGHT_START".equals(type)) {
            handleStart(p);
        } else if ("PREFLIGHT_DONE".equals(type)) {
            handleDone();
        } else if ("PREFLIGHT_IN_PROGRESS".equals(type)) {
            handleInProgress();
        }
    }

    private void handleStart(JsonObject p) {
        if (security.isRateLimited(peerId)) {
            if (nl != null) nl.evt("PREFLIGHT", "NET_PF_RATE_LIMITED",
                    "peer", String.valueOf(peerId));
            return;
        }
        // The request is recorded before the reverse gate, so a START that is later blocked still
        // counts toward the limit.
        security.recordRequest(peerId);

        // The claimed endpoint is parsed only for the BLOCKED log entry; the reverse target always
        // comes from the punch controller.
        InetSocketAddress claimed = PreflightProtocol.readEndpoint(p);
        InetSocketAddress verified = punch != null ? punch.verifiedEndpoint() : null;
        boolean started = reverse != null && reverse.start(verified);
        // When start fails or there is no generator, nothing is sent back, so the guest never
        // receives an ACK.
        if (!started) {
            if (nl != null) nl.evt("PREFLIGHT", "NET_PF_REVERSE_GATE",
                    "result", "BLOCKED", "claimed", String.valueOf(claimed),
                    "verified", String.valueOf(verified));
            return;
        }
        send("PREFLIGHT_ACK");
        if (nl != null) nl.evt("PREFLIGHT", "NET_PF_ACK",
                "peer", String.valueOf(peerId), "verified", String.valueOf(verified));
    }

    private void handleDone() {
        // DONE_ACK is sent even when no reverse was running, so a repeated DONE is still
        // acknowledged.
        if (reverse != null) reverse.stop();
        send("PREFLIGHT_DONE_ACK");
        if (nl != null) nl.evt("PREFLIGHT", "NET_PF_DONE_ACK", "peer", String.valueOf(peerId));
    }

    private void handleInProgress() {
        // Только запись в лог, никаких действий на стороне хоста.
        if (nl != null) nl.evt("PREFLIGHT", "NET_PF_IN_PROGRESS", "peer", String.valueOf(peerId));
    }

    private void send(String type) {
        // Replies carry an empty JSON object; only the message type matters.
        if (signaling != null) signaling.send(type, new JsonObject());
    }
}
