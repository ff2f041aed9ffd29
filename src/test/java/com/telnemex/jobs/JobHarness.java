/*
 * Provides what the job tests build on: a server started from the project's stubs/server files, a
 * Client that runs the game and its PortalController inside this JVM, and Remote clients started
 * by a bash script, fed commands on stdin and read through their output lines. At class load a
 * static block tees this JVM's stdout and stderr into OUT, which output searches. waitFor, field
 * and serverUser let tests poll conditions and read private state; coturn, echoServer and
 * roundTrip serve network tests. A client is started and then onboarded before its portal is used.
 */
package com.telnemex.jobs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.telnemex.core.identity.OsPaths;
import com.telnemex.core.network.WsClient;
import com.telnemex.core.portal.PortalController;
import com.telnemex.fabric.StandInGame;
import com.telnemex.protocol.ws.WsEnvelope;
import com.telnemex.stub.server.StubServer;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Runs jobs as a player would: the stand-in server in this JVM, a client in this JVM (the mod jar in
 * the stand-in game, as the adapter starts it) and more clients as processes on machines of their own
 * (stubs/minecraft/run-client.sh), driven by input lines (click X Y, key NAME, type TEXT... in window
 * pixels; portal logical pixel = 2 window pixels).
 */
public final class JobHarness {

    /**
     * The welcome screen's clicks of a new user (window pixels): licence, the ToS box, the privacy box,
     * a frame's wait, "Поехали!" (it is laid out by the first frame after both boxes are ticked).
     */
    public static final String[] ONBOARDING = {"click 885 564", "click 579 674", "click 550 721", "wait 150", "click 959 769"};

    /** Every line this JVM printed to stdout or stderr since the harness was loaded ([url], [sound], [MyFriends]...). */
    private static final List<String> OUT = new CopyOnWriteArrayList<>();

    static {
        // Runs once, when the class loads, so only output printed after that is collected.
        System.setOut(tee(System.out));
        System.setErr(tee(System.err));
    }

    /** A stream writing to the original and collecting its lines in OUT. */
    private static PrintStream tee(PrintStream original) {
        // Bytes pass through to the original at once; a line is decoded as UTF-8 only when its
        // '\n' arrives, so multibyte characters are never split, and a last line without a newline
        // is never added.
        return new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                original.write(b);
                if (b != '\n') {
                    line.write(b);
                    return;
                }
                OUT.add(new String(line.toByteArray(), StandardCharsets.UTF_8));
                line.reset();
            }
        }, true);
    }

    private JobHarness() {
    }

    /** A fresh stand-in server on a free port, with the settings and data of stubs/server. */
    public static StubServer server() throws Exception {
        // Port 0 lets the server take a free port.
        return server(0);
    }

    public static StubServer server(int port) throws Exception {
        Path dir = root().resolve("stubs/server");
        return StubServer.start("--port", String.valueOf(port), "--settings", dir.resolve("server.properties").toString(),
            "--data", dir.resolve("data.json").toString());
    }

    /** This user's line of the server's "users" listing ("ID NAME online|offline [banned] [onboarded]"), or "". */
    public static String userLine(StubServer server, String name) throws Exception {
        for (String l : server.command("users").split("\n")) {
            // Digits, a space, the quoted name, then a word boundary: "Bob" does not match
            // "Bobby", and special characters in a name match literally.
            if (l.matches("\\d+ " + Pattern.quote(name) + "\\b.*")) return l;
        }
        return "";
    }

    public static String url(StubServer server) {
        return "http://localhost:" + server.getPort();
    }

    /** Lines printed to stdout or stderr in this JVM (game, mod, server) matching the regex, oldest first. */
    public static List<String> output(String regex) {
        // Builds a new list from the lines collected so far, so later output does not change what
        // the caller holds.
        List<String> hits = new CopyOnWriteArrayList<>();
        for (String l : OUT) if (l.matches(regex)) hits.add(l);
        return hits;
    }

    /** Polls the condition until it holds; fails after timeoutMs. Exceptions of the condition count as false. */
    public static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        // Boolean.TRUE.equals makes a null result count as false as well.
        StandInGame.waitFor(what, timeoutMs, () -> {
            try {
                return Boolean.TRUE.equals(condition.call());
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Reads a field (private too, declared here or in a superclass) of the object. */
    public static <T> T field(Object o, String name) {
        // Walks from the object's class up through its superclasses, so a field of a subclass
        // hides one of the same name further up.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                // next superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // Client.click relies on this exception to fall back to a height of 20.
        throw new IllegalArgumentException(o.getClass().getName() + " has no field " + name);
    }

    /** The server's record of the user (its State.User, read with {@link #field}), read under the state's lock. */
    public static Object serverUser(StubServer server, String name) {
        Object st = field(server, "st");
        synchronized (st) {
            // Returns the first user with that name.
            for (Object u : ((java.util.Map<?, ?>) field(st, "users")).values()) if (name.equals(field(u, "name"))) return u;
        }
        throw new IllegalArgumentException("no user " + name);
    }

    /** The project root (the folder holding stubs/minecraft/run-client.sh). */
    static Path root() {
        // Walks up from the working directory, so tests run from a subfolder still find the
        // project.
        for (Path p = Paths.get("").toAbsolutePath(); p != null; p = p.getParent()) {
            if (Files.exists(p.resolve("stubs/minecraft/run-client.sh"))) return p;
        }
        throw new IllegalStateException("project root not found");
    }

    static void delete(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order deletes files before the folders holding them; a failed delete is
            // ignored.
            s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    /**
     * Runs stubs/turn/start-coturn.sh with its files in the project's target/turn, where run-client.sh finds its
     * truststore (starts coturn on 127.0.0.1:3478/5349 unless it runs already; "--stop" stops it), and makes this
     * JVM's default TLS trust its certificate, whenever the default context was made. Returns the script's output
     * ("already running" when it did not start it).
     */
    public static String coturn(String... args) throws Exception {
        Path dir = root().resolve("target/turn");
        List<String> cmd = new java.util.ArrayList<>(List.of("bash", root().resolve("stubs/turn/start-coturn.sh").toString(), "--dir", dir.toString()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe cannot block the script.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) fail("start-coturn.sh (needs Debian's coturn): " + out);
        // Only a call without arguments, the one that starts coturn, loads its truststore and
        // makes it this JVM's default TLS trust.
        if (args.length == 0) {
            java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
            try (java.io.InputStream in = Files.newInputStream(dir.resolve("truststore.p12"))) {
                ks.load(in, "changeit".toCharArray());
            }
            javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
            tls.init(null, tmf.getTrustManagers(), null);
            javax.net.ssl.SSLContext.setDefault(tls);
        }
        return out;
    }

    /** A "LAN world" on 127.0.0.1 that echoes every byte back; counts its connections. */
    public static ServerSocket echoServer(AtomicInteger connections) throws IOException {
        // A backlog of 5 on the loopback address only, on a free port.
        ServerSocket lan = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try {
                // The loop ends when the ServerSocket is closed, because accept then throws.
                while (true) {
                    Socket s = lan.accept();
                    connections.incrementAndGet();
                    Thread e = new Thread(() -> {
                        try (Socket c = s) {
                            // Copies bytes back until the client closes its side.
                            c.getInputStream().transferTo(c.getOutputStream());
                        } catch (IOException ignored) {
                            // connection ended
                        }
                    });
                    e.setDaemon(true);
                    e.start();
                }
            } catch (IOException closed) {
                // test over
            }
        });
        // Daemon threads, so the accept loop and the echo threads never keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return lan;
    }

    /** Connects to host:port, sends data from a second thread and returns as many bytes as it reads back. */
    public static byte[] roundTrip(String host, int port, int timeoutMs, byte[] data) throws Exception {
        // Exactly data.length bytes are read back; fewer end in an EOFException or a timeout from
        // readFully.
        byte[] back = new byte[data.length];
        try (Socket s = new Socket(host, port)) {
            s.setSoTimeout(timeoutMs);
            OutputStream out = s.getOutputStream();
            // Writing on another thread lets the read drain the echo meanwhile; writing everything
            // first could block both sides once the socket buffers fill.
            Thread w = new Thread(() -> {
                try {
                    out.write(data);
                    out.flush();
                } catch (IOException e) {
                    // the read below fails then
                }
            });
            w.start();
            new DataInputStream(s.getInputStream()).readFully(back);
            // Joined only after all bytes came back, when the write has surely finished.
            w.join();
        }
        return back;
    }

    /** The client in this JVM: this machine's user. */
    public static final class Client implements AutoCloseable {

        private final StandInGame game;
        private final String adapter;
        private final StubServer server;
        private final String name;
        private PortalController controller;
        /**
         * Counts onConnected calls; wsOpen is volatile because the WebSocket's thread sets it and
         * the test thread reads it.
         */
        private final AtomicInteger wsOpened = new AtomicInteger();
        private volatile boolean wsOpen;

        private Client(StandInGame game, String adapter, StubServer server, String name) {
            this.game = game;
            this.adapter = adapter;
            this.server = server;
            this.name = name;
        }

        /**
         * Starts the game with the adapter's mod jar ("1165" or "1182") as player name, pointed at the server.
         * freshIdentity deletes this machine's identity record first (a new device key and no tokens;
         * the install id stays the machine's, so a new server is what makes a new user). The game
         * dir holds the client's cache: reuse it to restart the same client.
         */
        public static Client start(String adapter, StubServer server, Path gameDir, String name, boolean freshIdentity) throws Exception {
            return start(adapter, server, url(server), gameDir, name, freshIdentity);
        }

        /** A client of a server URL where no server may be running. */
        public static Client start(String adapter, String serverUrl, Path gameDir, String name, boolean freshIdentity) throws Exception {
            return start(adapter, null, serverUrl, gameDir, name, freshIdentity);
        }

        private static Client start(String adapter, StubServer server, String serverUrl, Path gameDir, String name,
                                    boolean freshIdentity) throws Exception {
            // A deleted identity record gives a new device key and no tokens.
            if (freshIdentity) Files.deleteIfExists(OsPaths.identityDir().resolve("identity.dat"));
            // The core classes are this JVM's, shared by every game started in it: the world-session manager, made
            // once per game process, is dropped so that this game makes its own (with its own server).
            Field wsm = com.telnemex.core.network.world.WorldSessionManager.class.getDeclaredField("INSTANCE");
            wsm.setAccessible(true);
            wsm.set(null, null);
            return new Client(StandInGame.start(adapter, gameDir, serverUrl, name), adapter, server, name);
        }

        public StandInGame game() {
            return game;
        }

        /** Runs input lines of the stand-in game (click X Y, key ESCAPE, type TEXT, world, pause...). */
        public void input(String... lines) throws Exception {
            for (String l : lines) game.command(l);
        }

        /** True while the portal screen is open. */
        public boolean portalOpen() throws Exception {
            return ("PortalScreen" + adapter + "Fabric").equals(game.screenName());
        }

        /** Clicks the portal button of the open title screen or pause menu; returns the controller the mod built. */
        public PortalController openPortal() throws Exception {
            game.clickPortalButton();
            waitFor("the portal screen", 5000, this::portalOpen);
            // Reads the controller field of the object in field_1755, on the game thread.
            PortalController pc = game.read(() -> field(game.client().field_1755, "controller"));
            // The listener is added once per new controller, so reopening the same portal does not
            // count connections twice.
            if (pc != controller) {
                pc.getWsClient().addListener(new WsClient.WsMessageListener() {
                    @Override
                    public void onMessage(WsEnvelope envelope) {
                    }

                    @Override
                    public void onConnected() {
                        wsOpen = true;
                        wsOpened.incrementAndGet();
                    }

                    @Override
                    public void onDisconnected(String reason) {
                        wsOpen = false;
                    }
                });
                controller = pc;
            }
            // A frame lays out the portal's controls before any click.
            game.frame();
            return controller;
        }

        /** This user's line of the server's "users" listing (the server given to start). */
        public String serverLine() throws Exception {
            return userLine(server, name);
        }

        /** True while the controller's WebSocket is open (known from the first openPortal on). */
        public boolean wsOpen() {
            return wsOpen;
        }

        /** How often the controller's WebSocket has opened since the first openPortal. */
        public int wsOpened() {
            return wsOpened.get();
        }

        /** Waits until the controller has finished its first initialisation (register, config...). */
        public PortalController awaitInitialized() throws Exception {
            waitFor("the portal to initialise", 15000, () -> controller.isInitialized());
            return controller;
        }

        /** Opens the portal, waits for the welcome screen and onboards this user as {@link #ONBOARDING} clicks. */
        public PortalController onboard() throws Exception {
            openPortal();
            awaitInitialized();
            game.frame();
            // Baselines before onboarding, so the wait below sees a new connection and not the
            // first one.
            int opened = wsOpened(), served = server == null ? 0 : server.connectionsOpened(name);
            // A frame drawn on the game thread stands for the remote's wait: "Поехали!" is laid out by it.
            for (String l : ONBOARDING) {
                // A wait line becomes a drawn frame here, since this client runs no remote command
                // queue.
                if (l.startsWith("wait")) game.frame();
                else input(l);
            }
            waitFor("the onboarding to complete", 10000, () -> controller.isOnboardingComplete());
            // Onboarding connects the WebSocket again (pushes reach it once the server serves it too);
            // the portal's first frame lays out its controls.
            waitFor(name + " connected again", 10000, () -> wsOpened() > opened && wsOpen
                && (server == null || server.connectionsOpened(name) > served && serverLine().endsWith(" online onboarded")));
            game.frame();
            return controller;
        }

        /**
         * Clicks the middle of a control whose rect (portal logical pixels) the widget keeps in its fields
         * PREFIX+X, +Y, +W and +H (20 without such a field), as a fresh frame lays it out.
         */
        public void click(Object widget, String prefix) throws Exception {
            game.frame();
            // The rect is in logical pixels and doubled on the click, e.g. x 100, w 60, y 40 and
            // no H field give click 260 100.
            int x = field(widget, prefix + "X"), y = field(widget, prefix + "Y"), w = field(widget, prefix + "W"), h = 20;
            try {
                h = field(widget, prefix + "H");
            } catch (IllegalArgumentException e) {
                // the control is 20 px high
            }
            input("click " + (x + w / 2) * 2 + " " + (y + h / 2) * 2);
        }

        /** Writes a screenshot of a fresh frame. */
        public void shot(Path png) throws Exception {
            game.command("shot " + png.toAbsolutePath());
        }

        @Override
        public void close() throws Exception {
            // The controller is closed before the game stops; a client whose portal never opened
            // has none.
            if (controller != null) controller.close();
            game.stop();
        }
    }

    /** A client as its own process on a machine of its own (run/NAME), another user than the one in this JVM. */
    public static final class Remote implements AutoCloseable {

        private final Process process;
        private final StubServer server;
        private final String name;
        private final Writer in;
        /**
         * Copy-on-write because the reader thread appends while tests read and stream it.
         */
        private final List<String> lines = new CopyOnWriteArrayList<>();

        private Remote(Process process, StubServer server, String name) {
            this.process = process;
            this.server = server;
            this.name = name;
            this.in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
            Thread reader = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    // Collects lines until the process closes its output.
                    for (String l; (l = r.readLine()) != null; ) lines.add(l);
                } catch (IOException ignored) {
                    // process gone
                }
            }, "remote-client-output");
            reader.setDaemon(true);
            reader.start();
        }

        /** Starts run-client.sh NAME ADAPTER URL in a fresh run/NAME (a new machine, so a new user) and waits for its title screen. */
        public static Remote start(String name, String adapter, StubServer server) throws Exception {
            Path root = root();
            // A deleted run folder makes the process a new machine, so it registers as a new user.
            delete(root.resolve("run").resolve(name));
            ProcessBuilder pb = new ProcessBuilder("bash", root.resolve("stubs/minecraft/run-client.sh").toString(), name, adapter, url(server))
                .directory(root.toFile()).redirectErrorStream(true);
            // Its identity folder is its own user.home, not the one of the tests.
            pb.environment().remove("XDG_DATA_HOME");
            Remote r = new Remote(pb.start(), server, name);
            // Kills the process if the JVM exits without close.
            Runtime.getRuntime().addShutdownHook(new Thread(r.process::destroyForcibly));
            // The first "[keys]" line is taken as the sign that the game is ready.
            r.waitForLine("\\[keys\\].*", 30000);
            return r;
        }

        /** This user's line of the server's "users" listing. */
        public String serverLine() throws Exception {
            return userLine(server, name);
        }

        /** Opens the portal from the title screen and onboards this new user ({@link #ONBOARDING}). */
        public void onboard() throws Exception {
            send("click 960 970");
            // Registration shows in the server's listing as online.
            waitFor(name + " registered and connected", 15000, () -> serverLine().contains(" online"));
            // Baseline, so the wait below needs the connection onboarding opens.
            int served = server.connectionsOpened(name);
            send("wait 300");
            send(ONBOARDING);
            // Onboarding connects the WebSocket again; pushes reach it once the server serves it.
            waitFor(name + " onboarded and connected again", 10000,
                () -> server.connectionsOpened(name) > served && serverLine().endsWith(" online onboarded"));
        }

        /** Sends input lines (the game's stdin commands) and returns at once. */
        public void send(String... commands) throws IOException {
            // Each command ends with a newline; one flush sends them all.
            for (String c : commands) in.write(c + "\n");
            in.flush();
        }

        /** Every output line so far (stdout and stderr). */
        public List<String> lines() {
            return lines;
        }

        /** Waits for an output line matching the regex and returns it. */
        public String waitForLine(String regex, long timeoutMs) throws Exception {
            // The description carries the line count and the last line, so a timeout shows how far
            // the client got.
            waitFor("a line of the remote client matching " + regex + " (" + lines.size() + " lines, last: "
                + (lines.isEmpty() ? "" : lines.get(lines.size() - 1)) + ")", timeoutMs, () -> lines.stream().anyMatch(l -> l.matches(regex)));
            // The first matching line, which may be older than the one just awaited.
            return lines.stream().filter(l -> l.matches(regex)).findFirst().get();
        }

        /** Runs the commands and waits until the game has carried them out (a screenshot is taken after them). */
        public void run(Path png, String... commands) throws Exception {
            String done = "[shot] " + png.toAbsolutePath();
            // Counts earlier "[shot]" lines for this path; the screenshot follows the commands, so
            // a new one means they have run.
            long before = lines.stream().filter(done::equals).count();
            send(commands);
            send("shot " + png.toAbsolutePath());
            waitFor("the remote client to carry out " + String.join("; ", commands), 30000,
                () -> lines.stream().filter(done::equals).count() > before);
        }

        @Override
        public void close() throws Exception {
            try {
                // Asks the game to quit; an IOException means its input is already closed.
                send("quit");
            } catch (IOException ignored) {
                // already gone
            }
            // After five seconds the script's child processes are killed before the script itself,
            // so none are left running.
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly();
                if (!process.waitFor(5, TimeUnit.SECONDS)) fail("remote client did not stop");
            }
        }
    }
}
