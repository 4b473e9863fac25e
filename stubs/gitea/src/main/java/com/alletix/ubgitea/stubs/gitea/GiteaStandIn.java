/*
 * Gitea stand-in: a stand-in for a Gitea server for local runs and tests. Entry point: serves HTTPS (default
 * port 443) for gitea.example, updates.example and git.example, makes its TLS material with the JDK's keytool
 * when missing, and runs from main or in-process for tests. Arguments and properties: see README.md.
 */
package com.alletix.ubgitea.stubs.gitea;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GiteaStandIn {
    /** Password of server.p12 and truststore.p12. */
    public static final String STORE_PASSWORD = "changeit";
    public static final List<String> HOSTS = List.of("gitea.example", "updates.example", "git.example");
    private static Handle running;

    private GiteaStandIn() {
    }

    /** A started stand-in, or one found already listening on the port (isInProcess() false; stop() does nothing). */
    public static final class Handle {
        private final HttpsServer server;
        private final ExecutorService executor;
        private final Api api;
        private final int port;
        private final Path dir;

        private Handle(HttpsServer server, ExecutorService executor, Api api, int port, Path dir) {
            this.server = server;
            this.executor = executor;
            this.api = api;
            this.port = port;
            this.dir = dir;
        }

        public int port() {
            return port;
        }

        /** https://gitea.example/ (with :port when not 443). */
        public String baseUrl() {
            return "https://gitea.example" + (port == 443 ? "" : ":" + port) + "/";
        }

        public Path truststore() {
            return dir.resolve("truststore.p12");
        }

        public Path hostsFile() {
            return dir.resolve("hosts");
        }

        public boolean isInProcess() {
            return server != null;
        }

        public void stop() {
            synchronized (GiteaStandIn.class) {
                if (server == null) return;
                server.stop(0);
                executor.shutdownNow();
                api.store.repos.values().forEach(r -> r.git.close());
                if (running == this) running = null;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // The app's build makes the TLS material and hosts file before its tests start: --tls-only=DIR.
        if (args.length == 1 && args[0].startsWith("--tls-only=")) {
            ensureTls(Path.of(args[0].substring("--tls-only=".length())).toAbsolutePath());
            return;
        }
        Handle h = start(args);
        if (!h.isInProcess()) {
            System.err.println("Port " + h.port() + " is already in use; is a stand-in already running?");
            System.exit(1);
        }
        System.out.println("Gitea stand-in on " + h.baseUrl() + ", serving " + h.api.store.repos.keySet() + "; TLS files and hosts in " + h.dir);
        Runtime.getRuntime().addShutdownHook(new Thread(h::stop));
        new CountDownLatch(1).await();
    }

    /**
     * Starts the stand-in with main's arguments and the system properties. A second call in this JVM returns the
     * running handle; if the port is already bound, returns a handle for that server (taken to be a stand-in).
     */
    public static synchronized Handle start(String... args) throws IOException {
        if (running != null) return running;
        Map<String, String> options = new HashMap<>();
        Map<String, Path> repos = new LinkedHashMap<>();
        List<String> all = new ArrayList<>(List.of(System.getProperty("standin.repos", "").split(",")));
        all.addAll(List.of(args));
        for (String arg : all) {
            int eq = arg.indexOf('=');
            if (arg.startsWith("--")) options.put(arg.substring(2, eq < 0 ? arg.length() : eq), eq < 0 ? "true" : arg.substring(eq + 1));
            else if (arg.indexOf('/') > 0 && arg.indexOf('/') < eq) repos.put(arg.substring(0, eq).trim(), Path.of(arg.substring(eq + 1).trim()));
            else if (!arg.isBlank()) throw new IllegalArgumentException("unknown argument " + arg + " (expected owner/name=path or --option=value)");
        }
        Path cwd = Path.of("").toAbsolutePath(), dir = Path.of(option(options, "dir", "target/standin")).toAbsolutePath();
        int port = Integer.parseInt(option(options, "port", System.getProperty("port", "443")));
        ensureTls(dir);
        Store.appUrl = "https://gitea.example" + (port == 443 ? "" : ":" + port) + "/";
        Store store = new Store(Path.of(option(options, "data", locate(cwd, "data.json"))), repos, cwd);
        Api api = new Api(store, new Auth(store, Long.getLong("standin.tokenTtl", 3600)), Path.of(option(options, "versionJson", locate(cwd, "version.json"))),
                Path.of(option(options, "apk", locate(cwd, "app.apk"))), Boolean.parseBoolean(option(options, "log", "false")));
        HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(option(options, "bind", "127.0.0.1")), port), 64);
        } catch (BindException e) {
            store.repos.values().forEach(r -> r.git.close());
            return new Handle(null, null, api, port, dir);
        }
        try (FileInputStream in = new FileInputStream(dir.resolve("server.p12").toFile())) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, STORE_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, STORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            server.setHttpsConfigurator(new HttpsConfigurator(context));
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
        ExecutorService executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "gitea-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", api::handle);
        // Started from a daemon thread, the server's dispatcher thread is a daemon too, so a test JVM can exit.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return running = new Handle(server, executor, api, port, dir);
    }

    /** --name=value, else the system property standin.name, else the fallback. */
    private static String option(Map<String, String> options, String name, String fallback) {
        return options.getOrDefault(name, System.getProperty("standin." + name, fallback));
    }

    /** stubs/gitea/NAME in the working directory or a parent of it, else NAME in the working directory. */
    private static String locate(Path cwd, String name) {
        for (Path p = cwd; p != null; p = p.getParent()) if (Files.isRegularFile(p.resolve("stubs/gitea/" + name))) return p.resolve("stubs/gitea/" + name).toString();
        return cwd.resolve(name).toString();
    }

    /** Makes server.p12, server.pem, truststore.p12 (keytool from java.home) and hosts in dir unless there. */
    static void ensureTls(Path dir) throws IOException {
        Files.createDirectories(dir);
        try (RandomAccessFile lockFile = new RandomAccessFile(dir.resolve(".lock").toFile(), "rw"); FileLock lock = lockFile.getChannel().lock()) {
            String keys = dir.resolve("server.p12").toString(), pem = dir.resolve("server.pem").toString(), trust = dir.resolve("truststore.p12").toString();
            if (!List.of(keys, pem, trust).stream().allMatch(p -> Files.isRegularFile(Path.of(p)))) {
                for (String p : List.of(keys, pem, trust)) Files.deleteIfExists(Path.of(p));
                String san = "SAN=dns:" + String.join(",dns:", HOSTS) + ",dns:localhost,ip:127.0.0.1", pass = STORE_PASSWORD;
                keytool(dir, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=gitea.example", "-ext", san,
                        "-ext", "EKU=serverAuth", "-keystore", keys, "-storetype", "PKCS12", "-storepass", pass, "-keypass", pass, "-validity", "3650");
                keytool(dir, "-exportcert", "-rfc", "-alias", "server", "-keystore", keys, "-storetype", "PKCS12", "-storepass", pass, "-file", pem);
                keytool(dir, "-importcert", "-noprompt", "-alias", "gitea-standin", "-file", pem, "-keystore", trust, "-storetype", "PKCS12", "-storepass", pass);
            }
            Files.writeString(dir.resolve("hosts"), String.join("", HOSTS.stream().map(h -> "127.0.0.1 " + h + "\n").toList()) + "127.0.0.1 localhost\n");
        }
    }

    private static void keytool(Path dir, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        try {
            if (process.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + output);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    // ---- in-memory state, for a stand-in started in this JVM ----

    private static Api api() {
        if (running == null) throw new IllegalStateException("no Gitea stand-in is running in this JVM");
        return running.api;
    }

    /** Whether the data file's signed-in user has starred owner/name. */
    public static boolean isStarred(String owner, String name) {
        Store store = api().store;
        synchronized (store) {
            return store.repo(owner, name) != null && store.repo(owner, name).stars.containsKey(Store.key(store.signedIn));
        }
    }

    /** Unread notifications of the signed-in user. */
    public static int unreadNotificationCount() {
        Store store = api().store;
        synchronized (store) {
            return (int) store.notifications.stream().filter(n -> store.signedIn.equalsIgnoreCase(Store.text(n, "user")) && Store.status(n).equals("unread")).count();
        }
    }

    /** A fresh access token of the signed-in user with full access, as the sign-in flow would issue. */
    public static String issueAccessToken() {
        return api().auth.issue(api().store.signedIn, Set.of("all"));
    }

    /** Expires every access token issued so far (refresh tokens stay valid). */
    public static void expireAccessTokens() {
        api().auth.expireAll();
    }

    /** Serves this text as version.json, e.g. to offer an update; null goes back to the file. */
    public static void serveVersionJson(String json) {
        api().versionOverride = json;
    }
}
