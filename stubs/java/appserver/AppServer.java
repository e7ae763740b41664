/*
 * Stands in for the application server, which can't be had here: a loopback TCP server that
 * speaks the protocol of the bea.jolt client (connected mode, no encryption, no compression),
 * logs sessions on, answers definition lookups from stubs/appserver/services.txt and runs the
 * calls of the services registered in Services.
 */
package appserver;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Start: java -cp target/classes appserver.AppServer [port], port 9000 by default (or the
 * appserver.port property); the data files are read from stubs/appserver (or the appserver.dir
 * property). Tests start it in-process: new AppServer(0, dir).start(), then getPort().
 */
public class AppServer implements Runnable {

    /** frame codes, as in bea.jolt.MsgHdr; a reply is code | 1 */
    static final int CHECKAUTH = 50, ESTCON = 100, DATAXFER = 140, CLOSE = 150;
    /** parameter ids: sequence << 4 | value type, as bea.jolt.JMsgParm defines them */
    static final int REPNAME = 1 << 4 | 5, REPVALUE = 2 << 4 | 5, ERRNO = 5 << 4 | 1,
        REASON = 6 << 4 | 5, DATA = 9 << 4 | 7, NAME = 10 << 4 | 5, CLIENTDATA = 12 << 4 | 1,
        USERNAME = 13 << 4 | 5, PASSWD = 15 << 4 | 5;
    /** error numbers: no such entry, permission denied, service error, service failed */
    static final int TPENOENT = 6, TPEPERM = 8, TPESVCERR = 10, TPESVCFAIL = 11;

    /** definitions by key (SVC/name), in the order of the file */
    final Map<String, String> definitions = new LinkedHashMap<>();
    private final Map<String, String> users = new HashMap<>();
    private final Map<String, Integer> timeouts = new HashMap<>();
    private final Map<String, String> passwordStates = new HashMap<>();
    private final Map<String, Service> services = new HashMap<>();
    private final AtomicInteger sessions = new AtomicInteger();
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private final ServerSocket listener;

    /** A service: reads the request fields and adds the reply fields. */
    public interface Service {
        void call(Fields in, Fields out) throws Exception;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("appserver.port", 9000);
        AppServer server = new AppServer(port, Paths.get(System.getProperty("appserver.dir", "stubs/appserver")));
        System.out.println("appserver: listening on 127.0.0.1:" + server.getPort());
        server.run();
    }

    public AppServer(int port, Path dir) throws IOException {
        read(dir.resolve("services.txt"), line -> definitions.put(line.substring(0, line.indexOf(':')), line));
        read(dir.resolve("users.txt"), line -> {
            String[] f = line.split("\\s+");
            users.put(f[0], f.length > 1 ? f[1] : "");
            if (f.length > 2)
                timeouts.put(f[0], Integer.valueOf(f[2]));
            if (f.length > 3)
                passwordStates.put(f[0], f[3]);
        });
        Services.register(this, dir);
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /** Reads the lines of a data file, skipping blank lines and # comments. */
    static void read(Path file, Consumer<String> line) throws IOException {
        for (String s : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!s.trim().isEmpty() && !s.startsWith("#"))
                line.accept(s.trim());
        }
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    /** Accepts connections on a daemon thread. */
    public AppServer start() {
        Thread t = new Thread(this, "appserver");
        t.setDaemon(true);
        t.start();
        return this;
    }

    /** Stops accepting and drops the open connections. */
    public void close() throws IOException {
        listener.close();
        for (Socket c : connections)
            c.close();
    }

    public void run() {
        while (!listener.isClosed()) {
            try {
                Socket c = listener.accept();
                connections.add(c);
                Thread t = new Thread(() -> serve(c), "appserver-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    void register(String name, Service service) {
        services.put(name, service);
    }

    /** Whether the user is in users.txt with this password. */
    public boolean checkUser(String user, String password) {
        return password != null && password.equals(users.get(user));
    }

    /** Sets the user's password (kept in memory, not written back to users.txt). */
    void setPassword(String user, String password) {
        users.put(user, password);
    }

    /** The user's session timeout in minutes from users.txt, 0 if none. */
    public int getTimeOut(String user) {
        return timeouts.getOrDefault(user, 0);
    }

    /** The user's password state from users.txt: "expired", or the days left before it expires ("0": no warning). */
    String getPasswordState(String user) {
        return passwordStates.getOrDefault(user, "0");
    }

    /** Thrown by a service that failed with the reply it filled in: the application code. */
    public static class Failed extends Exception {
        final int code;

        public Failed(int code) {
            super("application code " + code);
            this.code = code;
        }
    }

    /** One connection: the handshake, then the messages of one session, until CLOSE. */
    private void serve(Socket socket) {
        int session = (sessions.getAndIncrement() % 32767) + 1;   // the client reads it as a short
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] hdr = new byte[64];
                in.readFully(hdr);
                ByteBuffer h = ByteBuffer.wrap(hdr);
                byte[] data = new byte[h.getInt(8) - 64];
                in.readFully(data);
                int code = h.getInt(16);
                byte[] reply;
                if (code == ESTCON) {
                    reply = new byte[156];              // no handler to redirect to, no encryption
                } else if (code == CHECKAUTH) {
                    reply = new byte[64];
                    ByteBuffer.wrap(reply).putShort(14, (short) 1);   // connected mode
                } else if (code == DATAXFER) {
                    reply = message(data);
                } else if (code == CLOSE) {
                    reply = new byte[76];               // status 0
                } else {
                    return;
                }
                ByteBuffer f = ByteBuffer.allocate(64 + reply.length);
                f.putInt(0x4A4F4C54).putInt(0x0f).putInt(64 + reply.length).putInt(0).putInt(code | 1)
                    .putInt(reply.length).putInt(session).putInt(0).putInt(h.getInt(32));
                f.position(64);
                f.put(reply);
                out.write(f.array());
                if (code == CLOSE)
                    return;
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            connections.remove(socket);
        }
    }

    /** Answers one application message: short session id, short opcode, parameters. */
    private byte[] message(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data);
        short session = b.getShort();
        short op = b.getShort();
        Params req = Params.read(data, 4);
        Params rep = new Params();
        if (op == 402) {                                // LOGON
            String pwd = req.getString(PASSWD);
            if (pwd != null && !checkUser(req.getString(USERNAME), pwd))
                rep.addInt(ERRNO, TPEPERM).addString(REASON, "invalid user or password");
        } else if (op == 500 || op == 502) {            // GETDEF, GETREC
            String def = definitions.get(req.getString(REPNAME));
            if (def == null)
                rep.addInt(ERRNO, TPENOENT).addString(REASON, "no definition of " + req.getString(REPNAME));
            else
                rep.addInt(ERRNO, 0).addString(REPVALUE, def);
        } else if (op == 200) {                         // CALL
            call(req.getString(NAME), req.get(DATA), rep);
        } else if (op != 404) {                         // LOGOFF needs no answer but its reply
            rep.addInt(ERRNO, TPENOENT).addString(REASON, "operation " + op + " is not supported");
        }
        byte[] p = rep.toBytes();
        return ByteBuffer.allocate(4 + p.length).putShort(session).putShort((short) (op + 1)).put(p).array();
    }

    private void call(String name, byte[] data, Params rep) {
        String def = definitions.get("SVC/" + name);
        Service service = services.get(name);
        if (def == null || service == null) {
            rep.addInt(ERRNO, TPENOENT).addString(REASON, "no service " + name);
            return;
        }
        Fields out = new Fields(def);
        try {
            service.call(Fields.read(def, data == null ? new byte[0] : data), out);
            rep.addInt(ERRNO, 0).add(DATA, out.toBytes());
        } catch (Failed e) {
            rep.addInt(ERRNO, TPESVCFAIL).addInt(CLIENTDATA, e.code).add(DATA, out.toBytes());
        } catch (Exception e) {
            rep.addInt(ERRNO, TPESVCERR).addString(REASON, e.toString());
        }
    }
}
