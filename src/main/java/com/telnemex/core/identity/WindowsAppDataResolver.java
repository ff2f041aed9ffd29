/*
 * Finds the current user's roaming AppData folder on Windows by running reg.exe on the per-user
 * Explorer Shell Folders key and parsing its text output. resolve caches the outcome, a miss
 * included. doResolve runs the query, decodes the output in the console code page, extracts and
 * expands the value, and rejects any path without an AppData\Roaming segment. Every failure is
 * logged to stderr and yields null.
 */
package com.telnemex.core.identity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class WindowsAppDataResolver {
    /**
     * Маркер в кэше: путь уже искали и не нашли.
     */
    private static final String CACHE_NULL = "\0";
    /**
     * Holds the resolved path or CACHE_NULL, and stays null until the first lookup. Volatile so
     * that a value written by one thread is seen by others.
     */
    private static volatile String cached;

    private WindowsAppDataResolver() {
    }

    /**
     * A miss is stored as CACHE_NULL, so it is not retried and later calls still get null.
     */
    static String resolve() {
        String c = cached;
        if (c != null) {
            // Comparing by reference works because only this constant instance is ever stored to
            // mark a miss.
            return c == CACHE_NULL ? null : c;
        }
        String r = doResolve();
        cached = (r == null) ? CACHE_NULL : r;
        return r;
    }

    private static String doResolve() {
        if (!OsPaths.isWindows()) return null;
        Process p = null;
        try {
            ProcessBuilder pb = new ProcessBuilder(
                    "reg", "query",
                    "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders",
                    "/v", "AppData");
            pb.redirectErrorStream(true);
            p = pb.start();
            // Reading to end of stream first keeps the child from stalling on a full pipe. The
            // two-second limit then covers only the wait after the stream has closed.
            String out = readAllOutput(p);
            boolean finished = p.waitFor(2, TimeUnit.SECONDS);
            if (!finished) {
                p.destroyForcibly();
                System.err.println("[MyFriends] WindowsAppDataResolver: reg.exe timed out (>2s)");
                return null;
            }
            int rc = p.exitValue();
            if (rc != 0) {
                System.err.println("[MyFriends] WindowsAppDataResolver: reg.exe rc=" + rc
                        + " out=" + abbrev(out));
                return null;
            }
            String parsed = parseAppData(out);
            if (parsed == null) {
                System.err.println("[MyFriends] WindowsAppDataResolver: parse failed; out="
                        + abbrev(out));
                return null;
            }
            // Expansion has to run before the Roaming check, because the stored value may hold
            // references such as %USERPROFILE%.
            if (parsed.indexOf('%') >= 0) parsed = expandEnv(parsed);
            String low = parsed.toLowerCase();
            if (!(low.contains("\\appdata\\roaming") || low.contains("/appdata/roaming"))) {
                System.err.println("[MyFriends] WindowsAppDataResolver: suspicious value (no "
                        + "AppData\\Roaming): " + parsed);
                return null;
            }
            System.err.println("[MyFriends] WindowsAppDataResolver: resolved canonical "
                    + "AppData=" + parsed);
            return parsed;
        } catch (Throwable t) {
            System.err.println("[MyFriends] WindowsAppDataResolver: threw "
                    + t.getClass().getSimpleName() + ": " + t.getMessage());
            return null;
        }
    }

    static String parseAppData(String regOutput) {
        if (regOutput == null) return null;
        for (String raw : regOutput.split("\\r?\\n")) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            if (!line.startsWith("AppData")) continue;
            int reg = line.indexOf("REG_");
            if (reg < 0) continue;
            int spc = line.indexOf(' ', reg);
            if (spc < 0) spc = line.indexOf('\t', reg);
            if (spc < 0) continue;
            String v = line.substring(spc + 1).trim();
            return v.isEmpty() ? null : v;
        }
        return null;
    }

    private static String expandEnv(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            int p = s.indexOf('%', i);
            if (p < 0) {
                sb.append(s, i, s.length());
                break;
            }
            sb.append(s, i, p);
            int q = s.indexOf('%', p + 1);
            if (q < 0) {
                sb.append(s, p, s.length());
                break;
            }
            String name = s.substring(p + 1, q);
            String val = System.getenv(name);
            if (val == null) {
                sb.append('%').append(name).append('%');
            } else {
                sb.append(val);
            }
            i = q + 1;
        }
        return sb.toString();
    }

    /**
     * Errors are swallowed and the text read so far is returned, with every line ending in \n.
     */
    private static String readAllOutput(Process p) {
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(p.getInputStream(),
                            consoleCharset()));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (Throwable ignore) {
        }
        return sb.toString();
    }

    /**
     * Runs cmd /c chcp to learn the console code page and maps it to a Charset. Any failure,
     * including an unknown code page name, falls back to UTF-8.
     */
    private static Charset consoleCharset() {
        try {
            Process p = new ProcessBuilder("cmd", "/c", "chcp").redirectErrorStream(true).start();
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), Charset.forName("US-ASCII")));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append(' ');
            }
            if (!p.waitFor(2, TimeUnit.SECONDS)) p.destroyForcibly();
            // Captures the last run of digits that is followed only by non-digits, so output
            // ending in "page: 850" gives Cp850.
            Matcher m = Pattern.compile("(\\d+)\\D*$").matcher(sb.toString());
            if (m.find()) {
                String cp = m.group(1);
                return "65001".equals(cp) ? Charset.forName("UTF-8") : Charset.forName("Cp" + cp);
            }
        } catch (Throwable ignore) {
        }
        return Charset.forName("UTF-8");
    }

    private static String abbrev(String s) {
        if (s == null) return "<null>";
        String t = s.replace('\n', ' ').replace('\r', ' ').trim();
        // Caps log text at 200 characters: 197 are kept, plus three dots.
        return t.length() <= 200 ? t : t.substring(0, 197) + "...";
    }
}
