/*
 * Stand-in for ascp, written for this library's tests and example from what the library sends and
 * reads. It is not the real transfer program: it copies files on this machine, throttled to the
 * target rate, and speaks the management protocol (FASPMGR 2) to the manager given with -M and to
 * every manager whose port file lies in <stubs>/var/run/solrafen. Every host is taken to be this
 * machine; there is no network transfer, no encryption and no resume.
 */

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Ascp {
    static final String VERSION = "1.0.0-stand-in";

    static final int ERR_FILE = 2;
    static final int ERR_AUTH = 5;
    static final int ERR_DENIED = 6;
    static final int ERR_DESTINATION = 7;
    static final int ERR_CANCELED = 8;
    static final int ERR_SOURCE_CANCELED = 9;

    static final Pattern REMOTE = Pattern.compile("([^@/:]+)@([^@/:]+)(?::(.*))?");

    /** One management connection: to the client's manager (-M), or to a server's manager. */
    final class Peer {
        final Socket socket;
        final OutputStream out;
        final BufferedReader in;
        final boolean client;
        final BlockingQueue<Map<String, String>> replies = new LinkedBlockingQueue<>();

        Peer(int port, boolean client) throws IOException {
            socket = new Socket("localhost", port);
            out = socket.getOutputStream();
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            this.client = client;
        }

        void send(String type, Map<String, String> fields) {
            StringBuilder sb = new StringBuilder("FASPMGR 2\nType: ").append(type).append('\n');
            for (Map.Entry<String, String> f : fields.entrySet()) {
                if (f.getValue() != null && !f.getValue().isEmpty()) {
                    sb.append(f.getKey()).append(": ").append(f.getValue()).append('\n');
                }
            }
            try {
                out.write(sb.append('\n').toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                System.err.println("ascp: management connection lost: " + e.getMessage());
            }
        }

        /** Reads one message, or returns null when the connection is closed. */
        Map<String, String> read() throws IOException {
            Map<String, String> m = new LinkedHashMap<>();
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    if (!m.isEmpty()) {
                        return m;
                    }
                } else if (!line.startsWith("FASPMGR")) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        m.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                    }
                }
            }
            return null;
        }

        /** Waits for a QUERYRSP, or returns null after the timeout. */
        Map<String, String> awaitReply(long seconds) throws InterruptedException {
            return replies.poll(seconds, TimeUnit.SECONDS);
        }
    }

    /** A source to copy in a persistent session. */
    static final class Item {
        final String source;
        final String destination;
        final long offset;
        final long length;

        Item(String source, String destination, long offset, long length) {
            this.source = source;
            this.destination = destination;
            this.offset = offset;
            this.length = length;
        }
    }

    static final class SourceCanceled extends Exception {
        private static final long serialVersionUID = 1L;
    }

    final String sessionId = UUID.randomUUID().toString();
    final List<Peer> peers = new ArrayList<>();
    final LinkedBlockingDeque<Item> queue = new LinkedBlockingDeque<>();
    final long startNanos = System.nanoTime();

    int mgmtPort = 0;
    String userStr = "";
    String identity = null;
    volatile long rateKbps = 10000;
    volatile long minRateKbps = 0;
    volatile String adaptive = "Fixed";
    boolean encrypted = true;
    String udpPort = "";
    boolean createDirs = false;
    boolean preserveTimes = false;
    boolean preCalculate = false;
    boolean keepalive = false;
    String mode = "";
    final List<String> operands = new ArrayList<>();

    String user = "";
    String host = "";
    boolean upload = true;
    final List<String> sources = new ArrayList<>();
    String destination = "";

    boolean ended = false;
    volatile boolean linger = false;
    volatile String canceledSource = null;
    long totalBytes = 0;
    int filesPassed = 0;
    int filesFailed = 0;

    public static void main(String[] args) throws Exception {
        new Ascp().run(args);
    }

    void run(String[] args) throws Exception {
        parseOptions(args);
        parseOperands();

        if (mgmtPort > 0) {
            Peer client = new Peer(mgmtPort, true);
            client.send("INIT", fields("UserStr", userStr, "SessionId", sessionId,
                    "Direction", upload ? "Send" : "Receive", "Host", host, "User", user,
                    "Cookie", System.getenv("SOLRAFEN_SCP_COOKIE"), "Token", System.getenv("SOLRAFEN_SCP_TOKEN"),
                    "Rate", "" + rateKbps, "MinRate", "" + minRateKbps, "Adaptive", adaptive,
                    "Encryption", encrypted ? "Yes" : "No", "Port", udpPort,
                    "Source", String.join("\t", sources), "Destination", destination));
            listen(client);
            authenticate(client);
        } else if (!authenticated()) {
            fail(ERR_AUTH, "Authentication failed: no password and no identity file");
        }
        connectServers();

        if (!keepalive) {
            File dest = new File(destination);
            if (!dest.isDirectory() && !(createDirs && dest.mkdirs())) {
                fail(ERR_DESTINATION, "Destination folder does not exist: " + destination);
            }
        }
        Map<String, String> session = fields("SessionId", sessionId);
        if (preCalculate) {
            long[] count = new long[2];
            for (String s : sources) {
                count(Paths.get(s), count);
            }
            session.putAll(fields("PreTransferFiles", "" + count[0], "PreTransferBytes", "" + count[1]));
        }
        broadcast("SESSION", session);

        if (keepalive) {
            while (!linger || !queue.isEmpty()) {
                Item item = queue.poll(100, TimeUnit.MILLISECONDS);
                if (item != null) {
                    copyItem(item);
                }
            }
        } else {
            for (String s : sources) {
                transfer(Paths.get(s), Paths.get(destination));
            }
        }
        finish("DONE", fields("FileBytes", "" + totalBytes, "TransferBytes", "" + totalBytes,
                "Elapsedusec", "" + elapsedUsec(), "TransfersPassed", "" + filesPassed,
                "TransfersFailed", "" + filesFailed), 0);
    }

    void parseOptions(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (!a.startsWith("-")) {
                operands.add(a);
            } else if (a.equals("-A") || a.equals("--version")) {
                System.out.println("ascp version " + VERSION);
                System.exit(0);
            } else if (a.startsWith("-M")) {
                mgmtPort = Integer.parseInt(a.substring(2));
            } else if (a.startsWith("-u")) {
                userStr = a.substring(2);
            } else if (a.equals("-i")) {
                // This stub only checks that the key file exists, in authenticated(); ascp uses it
                // as the SSH private key to log in.
                identity = args[++i];
            } else if (a.equals("-L") || a.equals("-R")) {
                // -L and -R take a log folder as their next argument, which this stub skips and
                // never writes to, whereas ascp writes its local and remote logs there.
                i++;
            } else if (a.startsWith("-l") && !a.endsWith("p")) {
                rateKbps = Long.parseLong(a.substring(2));
            } else if (a.startsWith("-m") && !a.endsWith("p")) {
                minRateKbps = Long.parseLong(a.substring(2));
            } else if (a.equals("-Q")) {
                adaptive = "Adaptive";
            } else if (a.equals("-QQ")) {
                adaptive = "Trickle";
            } else if (a.equals("-T")) {
                encrypted = false;
            } else if (a.startsWith("-O")) {
                udpPort = a.substring(2);
            } else if (a.equals("-d")) {
                createDirs = true;
            } else if (a.equals("-p")) {
                preserveTimes = true;
            } else if (a.startsWith("-o")) {
                for (String option : a.substring(2).split(",")) {
                    preCalculate |= option.equals("PreCalculateJobSize=yes");
                    keepalive |= option.equals("Keepalive=yes");
                    if (option.startsWith("Mode=")) {
                        mode = option.substring(5);
                    }
                }
            } else if (!isAcceptedUnused(a)) {
                System.err.println("ascp: unknown option " + a);
                System.exit(1);
            }
        }
    }

    /** Options the library writes that this stand-in accepts and leaves unused. */
    static boolean isAcceptedUnused(String a) {
        // These options are accepted and ignored here, whereas ascp acts on them: for example, -P
        // sets the SSH port, -k the resume policy and -E an exclude pattern.
        return a.equals("-q") || a.matches("-D+") || a.matches("-[PZkE].*") || a.matches("-[lm]\\d+p")
                || a.equals("-wf") || a.equals("-U1") || a.startsWith("--symbolic-links=")
                || a.startsWith("--src-base=");
    }

    void parseOperands() {
        if (keepalive) {
            upload = !mode.equals("recv");
            remote(operands.isEmpty() ? "" : operands.get(0));
            return;
        }
        if (operands.size() < 2) {
            System.err.println("ascp: give one or more sources and a destination");
            System.exit(1);
        }
        String last = operands.get(operands.size() - 1);
        upload = REMOTE.matcher(last).matches();
        destination = remote(last);
        for (String s : operands.subList(0, operands.size() - 1)) {
            sources.add(remote(s));
        }
    }

    /** Takes the user and host of a remote end and returns its path, here on this machine. */
    String remote(String operand) {
        Matcher m = REMOTE.matcher(operand);
        if (!m.matches()) {
            return operand;
        }
        user = m.group(1);
        host = m.group(2);
        return m.group(3) == null ? "" : m.group(3);
    }

    boolean authenticated() {
        String pass = System.getenv("SOLRAFEN_SCP_PASS");
        // A non-empty password variable or an existing key file counts as success without any
        // check, whereas ascp has the server verify the password or key.
        return (pass != null && !pass.isEmpty()) || (identity != null && new File(identity).isFile());
    }

    void authenticate(Peer client) throws InterruptedException {
        if (authenticated()) {
            return;
        }
        client.send("QUERY", fields("Query", "PASSWORD", "SessionId", sessionId));
        Map<String, String> reply = client.awaitReply(60);
        if (reply == null || reply.getOrDefault("Password", "").isEmpty()) {
            fail(ERR_AUTH, "Authentication failed: empty password");
        }
    }

    /** Plays the server's end for every manager that publishes a port file. */
    void connectServers() throws InterruptedException, IOException {
        File[] portFiles = new File(System.getProperty("ascp.home", "."), "var/run/solrafen").listFiles();
        if (portFiles == null) {
            return;
        }
        for (File portFile : portFiles) {
            Peer server;
            try {
                server = new Peer(Integer.parseInt(new String(Files.readAllBytes(portFile.toPath())).trim()), false);
            } catch (IOException | NumberFormatException e) {
                continue;
            }
            server.send("INIT", fields("Operation", "Transfer", "SessionId", sessionId, "Remote", "yes",
                    "Direction", upload ? "Receive" : "Send", "User", user, "Host", host,
                    "Cookie", System.getenv("SOLRAFEN_SCP_COOKIE")));
            listen(server);
            server.send("QUERY", fields("Query", "AUTHORIZATION", "SessionId", sessionId));
            Map<String, String> reply = server.awaitReply(2);
            if (reply != null && "Denied".equals(reply.get("QueryResponse"))) {
                fail(ERR_DENIED, "Transfer denied by the server's authorizer");
            }
        }
    }

    /** Reads a peer's messages on a thread of their own. */
    void listen(Peer peer) {
        Thread reader = new Thread(() -> {
            try {
                Map<String, String> m;
                while ((m = peer.read()) != null) {
                    handle(peer, m);
                }
            } catch (IOException e) {
                // treated as closed
            }
            synchronized (this) {
                peers.remove(peer);
                if (peer.client && !ended) {
                    System.err.println("ascp: management connection closed");
                    System.exit(1);
                }
            }
        });
        reader.setDaemon(true);
        synchronized (this) {
            peers.add(peer);
        }
        reader.start();
    }

    void handle(Peer peer, Map<String, String> m) {
        String source = m.getOrDefault("Source", "");
        switch (m.getOrDefault("Type", "")) {
        case "QUERYRSP":
            peer.replies.add(m);
            break;
        case "RATE":
            if (m.containsKey("Rate")) {
                rateKbps = Long.parseLong(m.get("Rate"));
            }
            if (m.containsKey("MinRate")) {
                minRateKbps = Long.parseLong(m.get("MinRate"));
            }
            adaptive = m.getOrDefault("Adaptive", adaptive);
            peer.send("NOTIFICATION", fields("SessionId", sessionId, "Rate", "" + rateKbps,
                    "MinRate", "" + minRateKbps, "Adaptive", adaptive));
            break;
        case "CANCEL":
            finish("ERROR", fields("Code", "" + ERR_CANCELED, "Description", "Transfer canceled by user"), 1);
            break;
        case "START":
            String[] range = m.getOrDefault("FileBytes", "0:0").split(":");
            queue.add(new Item(source, m.getOrDefault("Destination", ""), Long.parseLong(range[0]),
                    Long.parseLong(range[1])));
            break;
        case "STOP":
            if (queue.removeIf(item -> item.source.equals(source))) {
                fileError(source, ERR_SOURCE_CANCELED, "Source canceled");
            } else {
                canceledSource = source;
            }
            break;
        case "DONE":
            if ("Linger".equals(m.get("Operation"))) {
                linger = true;
            } else {
                finish("DONE", fields("FileBytes", "" + totalBytes, "TransferBytes", "" + totalBytes,
                        "Elapsedusec", "" + elapsedUsec()), 0);
            }
            break;
        default:
            System.err.println("ascp: ignored message " + m);
        }
    }

    /** Copies one source, a file or a folder with what it holds, into the destination folder. */
    void transfer(Path source, Path destFolder) throws IOException {
        Path target = destFolder.resolve(source.getFileName());
        if (!Files.exists(source)) {
            fileError(source.toString(), ERR_FILE, "No such file or directory");
            return;
        }
        if (!Files.isDirectory(source)) {
            copyFile(source, target, 0, 0);
            return;
        }
        List<Path> tree;
        try (Stream<Path> walk = Files.walk(source)) {
            tree = walk.sorted().collect(Collectors.toList());
        }
        for (Path p : tree) {
            Path t = target.resolve(source.relativize(p).toString());
            if (Files.isDirectory(p)) {
                Files.createDirectories(t);
            } else {
                copyFile(p, t, 0, 0);
            }
        }
    }

    /** Copies a persistent session's source to its destination path, or into it when it is a folder. */
    void copyItem(Item item) throws IOException {
        Path source = Paths.get(item.source);
        Path target = Paths.get(item.destination);
        if (Files.isDirectory(target) && source.getFileName() != null) {
            target = target.resolve(source.getFileName());
        }
        if (!Files.isRegularFile(source)) {
            fileError(item.source, ERR_FILE, "No such file");
        } else if (target.getParent() != null && !Files.isDirectory(target.getParent())
                && !(createDirs && target.getParent().toFile().mkdirs())) {
            fileError(item.source, ERR_DESTINATION, "Destination folder does not exist");
        } else {
            copyFile(source, target, item.offset, item.length);
        }
    }

    /**
     * Copies bytes offset to offset + length (0: to the end) of a file to the same place in the target,
     * at the current target rate, with STATS as it goes and STOP at the end.
     */
    void copyFile(Path source, Path target, long offset, long length) throws IOException {
        String name = source.toString();
        long size = Files.size(source);
        long end = length > 0 ? Math.min(size, offset + length) : size;
        long written = 0;
        canceledSource = null;
        broadcast("STATS", fileStats(name, size, offset, written));
        try (RandomAccessFile in = new RandomAccessFile(source.toFile(), "r");
                RandomAccessFile out = new RandomAccessFile(target.toFile(), "rw")) {
            if (offset == 0 && length == 0) {
                out.setLength(0);
            }
            in.seek(offset);
            out.seek(offset);
            while (offset + written < end) {
                if (name.equals(canceledSource)) {
                    throw new SourceCanceled();
                }
                long rate = rateKbps;
                byte[] chunk = new byte[(int) Math.min(end - offset - written, Math.max(1024, rate * 1000 / 8 / 10))];
                in.readFully(chunk);
                out.write(chunk);
                written += chunk.length;
                synchronized (this) {
                    totalBytes += chunk.length;
                }
                if (rate > 0) {
                    Thread.sleep(chunk.length * 8L / rate);
                }
                broadcast("STATS", fileStats(name, size, offset, written));
            }
        } catch (SourceCanceled e) {
            fileError(name, ERR_SOURCE_CANCELED, "Source canceled");
            return;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (preserveTimes) {
            Files.setLastModifiedTime(target, Files.getLastModifiedTime(source));
        }
        filesPassed++;
        broadcast("STOP", fileStats(name, size, offset, written));
    }

    Map<String, String> fileStats(String name, long size, long offset, long written) {
        return fields("File", name, "Size", "" + size, "Written", "" + written, "Bytescont", "" + written,
                "StartByte", "" + offset, "FileBytes", "" + totalBytes, "TransferBytes", "" + totalBytes,
                "Elapsedusec", "" + elapsedUsec(), "Rate", "" + rateKbps);
    }

    void fileError(String name, int code, String description) {
        filesFailed++;
        broadcast("FILEERROR", fields("File", name, "Code", "" + code, "Description", description));
    }

    static void count(Path p, long[] count) throws IOException {
        if (!Files.exists(p)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(p)) {
            for (Path f : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                count[0]++;
                count[1] += Files.size(f);
            }
        }
    }

    long elapsedUsec() {
        return (System.nanoTime() - startNanos) / 1000;
    }

    synchronized void broadcast(String type, Map<String, String> fields) {
        if (!ended) {
            for (Peer peer : peers) {
                peer.send(type, fields);
            }
        }
    }

    /** Sends the last message to every manager and exits. */
    synchronized void finish(String type, Map<String, String> fields, int exitCode) {
        broadcast(type, fields);
        ended = true;
        for (Peer peer : peers) {
            try {
                peer.socket.close();
            } catch (IOException e) {
                // exiting anyway
            }
        }
        System.exit(exitCode);
    }

    void fail(int code, String description) {
        System.err.println("ascp: " + description);
        finish("ERROR", fields("Code", "" + code, "Description", description), 1);
    }

    static Map<String, String> fields(String... keyValues) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put(keyValues[i], keyValues[i + 1]);
        }
        return m;
    }
}
