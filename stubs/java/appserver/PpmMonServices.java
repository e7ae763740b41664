/*
 * Part of the stand-in for the application server (see AppServer): the performance monitor's
 * service PpmMonSvc.
 */
package appserver;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import psft.pt8.net.ND;
import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;

/**
 * PpmMonSvc: the request stream "PpmMonSvc" starts with a message code (0-13), the reply stream
 * of the same name holds what com.drarirex.pt.ppm.monitor.jb.PpmMonSvc reads for it. Settings
 * and definitions come from ppmmon.properties; agents get ids in the order they register
 * (GetAgentID) and are then listed by GetRegisteredAgents. KeyStore, whose keys the monitor and
 * its agents connect with: the stand-in has no certificates, so they connect over plain HTTP.
 */
final class PpmMonServices {

    private final AppServer server;
    private final Properties data = new Properties();
    /** registered agents by id: their GetAgentID fields, then the id */
    private final Map<Integer, String[]> agents = new LinkedHashMap<>();
    private int prefix;

    PpmMonServices(AppServer server, Path dir) throws IOException {
        this.server = server;
        try (Reader r = Files.newBufferedReader(dir.resolve("ppmmon.properties"), StandardCharsets.UTF_8)) {
            data.load(r);
        }
        prefix = Integer.parseInt(values("prefix")[0]);
    }

    private String[] values(String key) {
        return data.getProperty(key, "").trim().split("\\s+");
    }

    void call(Fields in, Fields out) throws Exception {
        Purchase p = new Purchase(in);
        ReadStream req = p.stream("PpmMonSvc");
        WriteStream rep = p.replyStream("PpmMonSvc");
        int code = req.getInt();
        switch (code) {
        case 0:                                         // GetAgentID
            rep.putInt(agentId(new String[] { req.getString(), req.getString(), req.getString(), req.getString(),
                req.getString(), req.getString(), req.getString(), "" + req.getInt(), "" + req.getInt(), null }));
            break;
        case 1:                                         // GetUniquePrefix
            synchronized (this) {
                rep.putInt(prefix++);
            }
            rep.putInt(Integer.parseInt(values("prefix")[1]));
            break;
        case 2:                                         // GetAgentStatus
            req.getInt();                               // the agent: all get the same settings
            String[] s = values("agentStatus");
            for (int i = 0; i < 8; i++) {
                if (i == 5)
                    rep.putBoolean(Boolean.parseBoolean(s[i]));
                else
                    rep.putInt(Integer.parseInt(s[i]));
            }
            break;
        case 3:                                         // GetMonitorUrl
            rep.putString(values("monitorUrls")[0]);
            break;
        case 4:                                         // GetMonitorUrlList
            String[] urls = data.getProperty("monitorUrls", "").trim().isEmpty() ? new String[0] : values("monitorUrls");
            rep.putInt(urls.length);
            for (String url : urls)
                rep.putString(url);
            break;
        case 5:                                         // GetPPMIUrl
            rep.putString(data.getProperty("ppmiUrl", ""));
            break;
        case 6:                                         // GetSystemInfo
            for (String v : values("system"))
                rep.putString(v);
            break;
        case 7: case 8: case 9: case 10: case 11:       // registered agents and definitions
            descriptions(code, req, rep);
            break;
        case 12:                                        // CheckPPMIClientPerms
            String user = req.getString(), pwd = req.getString();
            boolean ok = server.checkUser(user, pwd) && List.of(values("ppmiUsers")).contains(user);
            rep.putInt(ok ? 0 : 1);
            if (ok)
                rep.putString(user + "." + Long.toHexString(System.nanoTime()));
            break;
        case 13:                                        // GetPPMConsoleInfo
            String[] c = values("console");
            rep.putString(c[0]);
            rep.putInt(Integer.parseInt(c[1]));
            break;
        default:
            throw new IllegalArgumentException("PpmMonSvc: no message " + code);
        }
        rep.commitToParent();
        p.reply(out, ND.NET_OK);
    }

    /** KeyStore: no root certificates (0), no client certificate (0), for either request. */
    void keyStore(Fields in, Fields out) throws Exception {
        Purchase p = new Purchase(in);
        p.stream("KeyStoreRequest").getInt();
        WriteStream rep = p.replyStream("KeyStoreReply");
        rep.putInt(0);
        rep.commitToParent();
        p.reply(out, ND.NET_OK);
    }

    private synchronized int agentId(String[] reg) {
        for (Map.Entry<Integer, String[]> e : agents.entrySet()) {
            String[] a = e.getValue();      // the same agent: type, host:port, instance and system
            if (a[0].equals(reg[0]) && a[1].equals(reg[1]) && a[2].equals(reg[2]) && a[4].equals(reg[4]))
                return e.getKey();
        }
        reg[9] = "" + (agents.size() + 1);
        agents.put(agents.size() + 1, reg);
        return agents.size();
    }

    /**
     * The request gives a count and the ids (set and id pairs for transactions and events); the
     * reply lists those that are known.
     */
    private void descriptions(int code, ReadStream req, WriteStream rep) throws IOException {
        int n = req.getInt();
        List<String[]> found = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (code == 7) {
                String[] a;
                synchronized (this) {
                    a = agents.get(req.getInt());
                }
                if (a != null)
                    found.add(a);
                continue;
            }
            String key = (code == 8 ? "metric." : code == 9 ? "context." : code == 10 ? "trans." : "event.") + req.getInt();
            if (code >= 10)
                key += "." + req.getInt();
            String v = data.getProperty(key);
            if (v != null)
                found.add((key.substring(key.indexOf('.') + 1) + "|" + v).split("\\|", -1));
        }
        rep.putInt(found.size());
        for (String[] f : found) {
            if (code == 7)
                agent(f, rep);
            else
                definition(code, f, rep);
        }
    }

    /** AgentInfo: the agent's system, then the agent. */
    private void agent(String[] a, WriteStream rep) throws IOException {
        String[] system = values("system");
        rep.putString(a[4]);                            // system id
        rep.putString(system[1] + " " + system[2]);     // system description
        rep.putString(a[5]);                            // database
        rep.putString(a[3]);                            // tools release
        rep.putInt(Integer.parseInt(a[9]));
        rep.putString(a[0]);                            // agent type
        rep.putString(a[1]);                            // domain name: its host:port
        rep.putString(a[7]);                            // domain type
        rep.putString(a[6]);                            // server directory
        rep.putBoolean(a[8].equals("1"));
        rep.putString(a[1]);                            // host:port
        rep.putString(a[2]);                            // instance
    }

    /**
     * MetricInfo (label|description|type|scale), ContextInfo (label|description), TransInfo
     * (description|label|3 context ids|7 metric ids|filter level|detail label) or EventInfo
     * (description|label|7 metric ids|filter level|detail label), after the id or set and id.
     */
    private static void definition(int code, String[] f, WriteStream rep) throws IOException {
        Set<Integer> lists = code == 10 ? Set.of(3, 4) : code == 11 ? Set.of(3) : Set.of();
        for (String id : f[0].split("\\."))
            rep.putInt(Integer.parseInt(id));
        for (int i = 1; i < f.length; i++) {
            if (lists.contains(i)) {
                for (String v : f[i].split(","))
                    rep.putInt(Integer.parseInt(v.trim()));
            } else {
                rep.putString(f[i]);
            }
        }
    }
}
