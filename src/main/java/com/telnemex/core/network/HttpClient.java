/*
 * Sends JSON requests to a backend over HttpURLConnection and maps the responses to protocol
 * objects with one shared Gson instance. Each request builds its URL by joining the current
 * baseUrl and a path. It applies the common timeouts and headers, adds a bearer token when one is
 * set, and checks the status before reading. Error statuses become exceptions, and several are
 * told apart by a status code plus a quoted marker in the error body. The world-session, TURN and
 * mod-update methods are thin wrappers that build a map body and call get or post.
 */
package com.telnemex.core.network;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telnemex.protocol.dto.ModReleaseList;
import com.telnemex.protocol.dto.ModUpdateInfo;
import com.telnemex.protocol.dto.WorldSessionItem;
import com.telnemex.protocol.ws.ServerWorldTurnCredentials;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * MyFriends 백엔드 서버 HTTP 클라이언트.
 * - 외부 HTTP 라이브러리 없이 {@link HttpURLConnection} 사용.
 */
public class HttpClient {

    /**
     * Connect and read timeouts are in milliseconds; the read timeout limits each blocking read,
     * not the whole exchange.
     */
    public static final int CONNECT_TIMEOUT_MS = 10_000;
    public static final int READ_TIMEOUT_MS = 15_000;

    /**
     * Mutable through setBaseUrl, so a change applies to every request built afterwards.
     */
    private String baseUrl;
    /**
     * Stays null until set; while null, requests go out without an Authorization header.
     */
    private String accessToken;
    private final Gson gson = new Gson();

    public HttpClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** HttpURLConnection 공통 설정 (타임아웃·캐시금지·클라이언트 버전 헤더). */
    private void applyCommonSettings(HttpURLConnection conn) {
        // These must be set before the connection is opened, which happens at the first
        // getResponseCode or getOutputStream call.
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setUseCaches(false);
        // Every request carries this fixed client version header, set here so all request methods
        // share it.
        conn.setRequestProperty("X-Client-Version", Integer.toString(10101));
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /** GET 요청(Class 기반). */
    public <T> T get(String path, Class<T> responseType) throws IOException {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(baseUrl + path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            applyCommonSettings(conn);
            if (accessToken != null) {
                conn.setRequestProperty("Authorization", "Bearer " + accessToken);
            }
            // getResponseCode inside checkErrorStatus is what actually sends the GET, so all
            // headers must already be set above this line.
            checkErrorStatus(conn);
            String body = readBody(conn);
            return gson.fromJson(body, responseType);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** GET 요청(TypeToken 기반). */
    public <T> T get(String path, TypeToken<T> typeToken) throws IOException {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(baseUrl + path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            applyCommonSettings(conn);
            if (accessToken != null) {
                conn.setRequestProperty("Authorization", "Bearer " + accessToken);
            }
            checkErrorStatus(conn);
            String body = readBody(conn);
            return gson.fromJson(body, (Type) typeToken.getType());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** POST 요청: request JSON 직렬화 + response JSON 역직렬화. */
    public <Req, Resp> Resp post(String path, Req request, Class<Resp> responseType) throws IOException {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(baseUrl + path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            applyCommonSettings(conn);
            if (accessToken != null) {
                conn.setRequestProperty("Authorization", "Bearer " + accessToken);
            }
            // Must be enabled before getOutputStream, which fails on a connection that does not
            // allow output.
            conn.setDoOutput(true);

            // The body is written in full before the status check because reading the response
            // code completes the request.
            byte[] body = gson.toJson(request).getBytes(StandardCharsets.UTF_8);
            OutputStream os = conn.getOutputStream();
            os.write(body);
            os.flush();
            os.close();

            checkErrorStatus(conn);

            // Callers that expect no payload pass Void.class, so the success body is never read or
            // parsed.
            if (responseType == Void.class) {
                return null;
            }
            String response = readBody(conn);
            return gson.fromJson(response, responseType);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** 응답 상태 코드 검사. 426=강제업데이트, 그 외 4xx/5xx=전용 예외 또는 HttpException. */
    private void checkErrorStatus(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        // Every status below 400, including redirects not followed automatically, counts as
        // success.
        if (code < 400) {
            return;
        }
        // The error body is read before any branch so that each thrown exception carries the
        // server's message.
        String body = readErrorBody(conn);
        if (code == 426) {
            throw new ForceUpdateException(body);
        }
        // 차단 응답.
        // body 의 errorCode 가 BANNED 일 때만 던져 일반 403(권한 부족 등)과 구분.
        if (code == 403 && body != null && body.contains("\"BANNED\"")) {
            throw new BanException(body);
        }
        // 핑거프린트 매치(409).
        if (code == 409 && body != null && body.contains("\"FINGERPRINT_MATCH\"")) {
            throw new FingerprintMatchException(body);
        }
        // 401 + DEVICE_KEY_ROTATION_REQUIRED → 디바이스 키 교체 필요.
        if (code == 401 && body != null && body.contains("\"DEVICE_KEY_ROTATION_REQUIRED\"")) {
            throw new DeviceKeyRotationException(body);
        }
        // Fallback for every other status of 400 or more and for the special codes whose body
        // lacks their marker.
        throw new HttpException(code, body);
    }

    /** 성공 응답 본문 읽기. */
    private String readBody(HttpURLConnection conn) throws IOException {
        // readLine strips line breaks, so a multi-line body is joined into one line before
        // parsing.
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        return sb.toString();
    }

    /** 에러 응답 본문 읽기 (에러 스트림이 없으면 빈 문자열). */
    private String readErrorBody(HttpURLConnection conn) throws IOException {
        // getErrorStream can return null when the server sent no error body; an empty string is
        // returned so callers never see null.
        InputStream es = conn.getErrorStream();
        if (es == null) {
            return "";
        }
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(es, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        return sb.toString();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    // ============================================================
    // 월드 세션 lifecycle 메서드.
    // ============================================================
    public WorldSessionItem worldSessionCreate(
            String mcVersion, String loaderType, int licenseType,
            String packExactHash, int lanPort, String externalIp, int externalPort) throws IOException {
        Map<String, Object> body = new HashMap<>();
        body.put("mcVersion", mcVersion);
        body.put("loaderType", loaderType);
        body.put("licenseType", licenseType);
        body.put("packExactHash", packExactHash);
        body.put("lanPort", lanPort);
        // A null IP is sent as an empty string, so the externalIp key is always present.
        body.put("externalIp", externalIp == null ? "" : externalIp);
        body.put("externalPort", externalPort);
        return post("/v1/world/session/create", body, WorldSessionItem.class);
    }

    public WorldSessionItem worldSessionGet(String sessionId) throws IOException {
        return get("/v1/world/session/" + sessionId, WorldSessionItem.class);
    }

    public void worldSessionInvite(String sessionId, long guestUserId) throws IOException {
        Map<String, Object> body = new HashMap<>();
        body.put("guestUserId", guestUserId);
        // Void.class means only the status is checked; a failure still throws.
        post("/v1/world/session/" + sessionId + "/invite", body, Void.class);
    }

    public WorldSessionItem worldSessionAccept(
            String sessionId, String externalIp, int externalPort) throws IOException {
        Map<String, Object> body = new HashMap<>();
        // The address pair is sent only when an IP is given; otherwise the body is the empty
        // object {}.
        if (externalIp != null && !externalIp.isEmpty()) {
            body.put("externalIp", externalIp);
            body.put("externalPort", externalPort);
        }
        return post("/v1/world/session/" + sessionId + "/accept", body,
                WorldSessionItem.class);
    }

    public void worldSessionClose(String sessionId) throws IOException {
        Map<String, Object> body = new HashMap<>();
        // An empty map still serialises to {}, so the POST carries a valid JSON body.
        post("/v1/world/session/" + sessionId + "/close", body, Void.class);
    }

    public void worldSessionLeave(String sessionId) throws IOException {
        Map<String, Object> body = new HashMap<>();
        post("/v1/world/session/" + sessionId + "/leave", body, Void.class);
    }

    /** connection 결과 1건 보고. */
    public void worldSessionConnectionLog(String sessionId, String method, boolean success,
                                          String errorCode, int elapsedMs) throws IOException {
        Map<String, Object> body = new HashMap<>();
        body.put("method", method);
        body.put("success", success);
        // A null error code is sent as an empty string so the field always exists.
        body.put("errorCode", errorCode == null ? "" : errorCode);
        body.put("elapsedMs", elapsedMs);
        post("/v1/world/session/" + sessionId + "/connection-log", body, Void.class);
    }

    /** 세션 품질 요약 1건 보고. */
    public void worldSessionQuality(String sessionId, String method, String natType, String ipFamily,
                                    int rttMs, int jitterMs, int lossPpm,
                                    long bytesUp, long bytesDown, int backpressurePpm, long durationMs)
            throws IOException {
        Map<String, Object> body = new HashMap<>();
        // Empty or null labels are left out of the body, while every numeric metric is always
        // sent, even as zero.
        if (method != null && !method.isEmpty()) body.put("method", method);
        if (natType != null && !natType.isEmpty()) body.put("natType", natType);
        if (ipFamily != null && !ipFamily.isEmpty()) body.put("ipFamily", ipFamily);
        body.put("rttMs", rttMs);
        body.put("jitterMs", jitterMs);
        body.put("lossPpm", lossPpm);
        body.put("bytesUp", bytesUp);
        body.put("bytesDown", bytesDown);
        body.put("backpressurePpm", backpressurePpm);
        body.put("durationMs", durationMs);
        post("/v1/world/session/" + sessionId + "/quality", body, Void.class);
    }

    /** TURN creds 발급. */
    public ServerWorldTurnCredentials getTurnCredentials() throws IOException {
        return get("/v1/world/turn-credentials",
                ServerWorldTurnCredentials.class);
    }

    // === 모드 자동 업데이트 ===========================================

    /** GET /v1/mod-update — 서버에 등록된 최신 .jar 메타. */
    public ModUpdateInfo modUpdateCheck() throws IOException {
        return get("/v1/mod-update", ModUpdateInfo.class);
    }

    /** GET /v1/mod-releases — 등록된 .jar 리스트. */
    public ModReleaseList modReleaseList() throws IOException {
        return get("/v1/mod-releases", ModReleaseList.class);
    }

    /**
     * pathOrUrl 가 상대 경로(/downloads/...) 면 baseUrl 을 prepend 해 절대 URL 로, 이미
     * 절대 URL 이면 그대로 반환.
     */
    public String resolveUrl(String pathOrUrl) {
        if (pathOrUrl == null || pathOrUrl.isEmpty()) return pathOrUrl;
        String lower = pathOrUrl.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")) return pathOrUrl;
        // With no base URL set, a relative path cannot be resolved and is returned as given.
        if (baseUrl == null) return pathOrUrl;
        // path 가 / 로 시작하지 않으면 / 를 붙여 연결
        if (pathOrUrl.startsWith("/")) return baseUrl + pathOrUrl;
        return baseUrl + "/" + pathOrUrl;
    }
}
