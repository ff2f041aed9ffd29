/*
 * Buffers log entries in memory and sends them in batches through HttpClient.post to /v1/logs on a
 * background daemon thread. The thread flushes every five seconds, or sooner when a log call finds
 * at least 25 entries queued and interrupts its sleep. The buffer is shared between callers and
 * the worker under its own monitor and is capped at 200 entries by dropping the oldest. Entries
 * logged before start() are kept, up to the cap, until the worker runs.
 */
package com.telnemex.core.network;

import com.telnemex.protocol.dto.LogBatchRequest;
import com.telnemex.protocol.dto.LogEntry;
import com.telnemex.protocol.enums.LogContainer;
import com.telnemex.protocol.enums.LogEventCode;
import com.telnemex.protocol.enums.LogLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 로그 매니저 — 발생한 로그를 큐에 모았다가 백그라운드에서 주기적으로 백엔드 /v1/logs 에 전송.
 * <p>전송 실패 시 해당 배치는 폐기. 메모리 한도 200건 초과 시 오래된 것부터 폐기.
 */
public class LogManager {
    private static final int MAX_BUFFER = 200;
    private static final int FLUSH_THRESHOLD = 25;
    private static final long FLUSH_INTERVAL_MS = 5_000L;

    private final HttpClient http;
    private final List<LogEntry> buffer = new ArrayList<LogEntry>();
    /**
     * Volatile so the worker sees stop() without taking the LogManager lock.
     */
    private volatile boolean running = false;
    private Thread worker;

    public LogManager(HttpClient http) {
        this.http = http;
    }

    /**
     * A second call while running does nothing; the daemon flag keeps the worker from holding the
     * JVM open.
     */
    public synchronized void start() {
        if (running) return;
        running = true;
        worker = new Thread(new Runnable() { @Override public void run() { loop(); } }, "MyFriends-LogFlush");
        worker.setDaemon(true);
        worker.start();
    }

    public synchronized void stop() {
        // The interrupt cuts the sleep short, so the worker flushes once more and then exits when
        // the loop checks running.
        running = false;
        Thread w = worker;
        if (w != null) w.interrupt();
    }

    public void info(LogContainer container, LogEventCode code, Map<String, Object> params) {
        log(container.name(), code.name(), params, LogLevel.INFO.name());
    }

    public void error(LogContainer container, LogEventCode code, Map<String, Object> params) {
        log(container.name(), code.name(), params, LogLevel.ERROR.name());
    }

    public void log(String container, String eventCode, Map<String, Object> params, String level) {
        // Entries without a container or event code are dropped silently; a null level becomes
        // INFO.
        if (container == null || eventCode == null) return;
        LogEntry e = new LogEntry();
        e.setTs(System.currentTimeMillis());
        e.setContainer(container);
        e.setEventCode(eventCode);
        e.setParams(params);
        e.setLevel(level == null ? LogLevel.INFO.name() : level);
        boolean wake = false;
        synchronized (buffer) {
            // At 200 entries the oldest is removed before adding, so the buffer never holds more
            // than 200.
            if (buffer.size() >= MAX_BUFFER) {
                buffer.remove(0);
            }
            buffer.add(e);
            wake = buffer.size() >= FLUSH_THRESHOLD;
        }
        // The interrupt is sent outside the lock; each call that finds 25 or more entries wakes
        // the worker again until a flush empties the buffer.
        if (wake) {
            Thread w = worker;
            if (w != null) w.interrupt();
        }
    }

    private void loop() {
        // The do-while makes every wake-up, including the one caused by stop(), end in a flush
        // before running is rechecked.
        do {
            try {
                Thread.sleep(FLUSH_INTERVAL_MS);
            } catch (InterruptedException ie) {
                // ignore — interrupted to flush early
            }
            flush();
        } while (running);
    }

    private void flush() {
        List<LogEntry> batch;
        synchronized (buffer) {
            if (buffer.isEmpty()) return;
            // Copying and clearing under the lock lets logging continue while the slow HTTP post
            // runs without the lock.
            batch = new ArrayList<LogEntry>(buffer);
            buffer.clear();
        }
        try {
            // On any failure, including the status exceptions from HttpClient, the batch is lost
            // and is not requeued.
            http.post("/v1/logs", new LogBatchRequest(batch), Void.class);
        } catch (Throwable t) {
            // 전송 실패는 무시.
        }
    }
}
