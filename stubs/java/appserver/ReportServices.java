/*
 * Part of the stand-in for the application server (see AppServer): the report repository's and
 * the role checks' services.
 */
package appserver;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;

/**
 * McfChkAttAuth, PsmChkRptAuth and PsmGetBOEInfo answer signed-on sessions from the grants of
 * access.txt (kind, user, item, then what the reply gives), PsmChkUserRole from the user's roles in
 * the component's data (ComponentServices.roles). Each request stream holds the user and the item,
 * the reply stream of the same name what the psft.pt8.jb service reads. PsmChkUserRole answers Y or
 * N; the others refuse an item the user has no grant for with return code 1 and no reply stream.
 */
final class ReportServices {

    static final int REFUSED = 1;

    private final SignonServices signon;
    private final ComponentServices component;
    /** "kind user item" -> the reply's strings */
    private final Map<String, String[]> grants = new HashMap<>();

    ReportServices(SignonServices signon, ComponentServices component, Path file) throws IOException {
        this.signon = signon;
        this.component = component;
        AppServer.read(file, line -> {
            String[] f = line.split("\\s+");
            String[] reply = new String[f.length - 3];
            System.arraycopy(f, 3, reply, 0, reply.length);
            grants.put(f[0] + " " + f[1] + " " + f[2], reply);
        });
    }

    void attachment(Fields in, Fields out) throws Exception {
        grant("att", "McfChkAttAuth", in, out);
    }

    void report(Fields in, Fields out) throws Exception {
        grant("report", "PsmChkRptAuth", in, out);
    }

    void boe(Fields in, Fields out) throws Exception {
        grant("boe", "PsmGetBOEInfo", in, out);
    }

    /** The user's grant of this kind for the item, in the stream of the service's name. */
    private void grant(String kind, String name, Fields in, Fields out) throws Exception {
        Purchase p = new Purchase(in);
        signon.certificate(p);
        ReadStream req = p.stream(name);
        String user = req.getString();
        String[] reply = grants.get(kind + " " + user + " " + req.getString());
        if (reply == null) {
            p.reply(out, REFUSED);
            return;
        }
        WriteStream s = p.replyStream(name);
        if (kind.equals("boe"))
            s.putString(SignonServices.authToken(user));
        for (String value : reply)
            s.putString(value);
        s.commitToParent();
        p.reply(out, psft.pt8.net.ND.NET_OK);
    }

    void role(Fields in, Fields out) throws Exception {
        Purchase p = new Purchase(in);
        signon.certificate(p);
        ReadStream req = p.stream("PsmChkUserRole");
        String user = req.getString(), role = req.getString();
        boolean has = component.roles(user).contains(role);
        WriteStream s = p.replyStream("PsmChkUserRole");
        s.putString(has ? "Y" : "N");
        s.commitToParent();
        p.reply(out, psft.pt8.net.ND.NET_OK);
    }
}
