/*
 * Part of the stand-in for the application server (see AppServer): the component-interface
 * services PSSession and PSBusComp.
 */
package appserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteFrame;
import psft.pt8.net.WriteStream;

/**
 * Serves the one component of component.txt to signed-on users, with the layouts the
 * psft.pt8.joa readers expect (CISessionSvc, CISvc, CI.deserializeShape). PSSession gives the
 * component's shape and formats catalog messages; PSBusComp finds, gets, creates, changes and
 * saves its instances. The instance a caller works on travels in the reply's BCPprState (where it
 * was saved, -1 if new) and BCPprData (its rows) and comes back with the next request, so a caller
 * that cancels just drops it; a save puts it among the saved instances, kept in memory. Refusals
 * are SMM.Catalog messages (set 91) with no reply stream.
 */
final class ComponentServices {

    /** A level of the component: the top or a collection, its fields and child collections. */
    static final class Node {
        final String name, record;
        final int level, number;
        final List<String[]> fields = new ArrayList<>();    // name record field type length label flags
        final List<Node> children = new ArrayList<>();

        Node(String name, String record, int level, int number) {
            this.name = name;
            this.record = record;
            this.level = level;
            this.number = number;
        }

        int field(String name) {
            for (int i = 0; i < fields.size(); i++)
                if (fields.get(i)[0].equalsIgnoreCase(name))
                    return i;
            return -1;
        }
    }

    /** A row of a level: its field values and the rows of each child collection. */
    static final class Row {
        final String[] values;
        final List<List<Row>> children = new ArrayList<>();

        Row(Node node) {
            values = new String[node.fields.size()];
            Arrays.fill(values, "");
            for (int i = 0; i < node.children.size(); i++)
                children.add(new ArrayList<>());
        }

        boolean blank() {
            return String.join("", values).isEmpty() && children.stream().allMatch(List::isEmpty);
        }
    }

    /** A refusal: the catalog message (set 91) and its arguments. */
    static final class Refused extends Exception {
        final int number;
        final String[] args;

        Refused(int number, String... args) {
            super("message 91," + number);
            this.number = number;
            this.args = args;
        }
    }

    private static final int FIND = 0, GET = 1, CREATE = 2, SAVE = 3, ITEMBYKEYS = 8, PROPERTYINFO = 9;

    private final SignonServices signon;
    private String name, displayName;
    private List<String> methods;
    private final Map<String, List<String>> keys = new HashMap<>();
    private final Node top = new Node("", "", 0, 0);
    private final Map<String, Node> nodes = new HashMap<>();
    private final List<Row> saved = new ArrayList<>();
    private final Map<String, String[]> messages = new HashMap<>();

    ComponentServices(SignonServices signon, Path file) throws IOException {
        this.signon = signon;
        nodes.put("", top);
        Map<Node, Row> last = new HashMap<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#"))
                continue;
            String[] f = line.split("\\|", -1);
            if (f[0].equals("component")) {
                name = f[1];
                displayName = f[2];
                methods = Arrays.asList(f[3].split(","));
            } else if (f[0].equals("keys")) {
                keys.put(f[1], Arrays.asList(f[2].split(",")));
            } else if (f[0].equals("collection")) {
                Node parent = nodes.get(f[1]);
                Node n = new Node(f[2], f[3], parent.level + 1, parent.children.size());
                parent.children.add(n);
                nodes.put(f[2], n);
            } else if (f[0].equals("field")) {
                nodes.get(f[1]).fields.add(Arrays.copyOfRange(f, 2, 9));
            } else if (f[0].equals("message")) {
                messages.put(f[1] + "," + f[2], new String[] { f[3], f[4] });
            } else {
                Node n = f[0].equals("row") ? top : nodes.get(f[0]);
                Row row = new Row(n);
                System.arraycopy(f, 1, row.values, 0, f.length - 1);
                if (n == top) {
                    saved.add(row);
                } else {
                    Node parent = nodes.values().stream().filter(p -> p.children.contains(n)).findFirst().get();
                    last.get(parent).children.get(n.number).add(row);
                }
                last.put(n, row);
            }
        }
    }

    /** The user's roles (PsmChkUserRole): the RoleName of each Roles row of the user's saved instance. */
    List<String> roles(String user) {
        Node roles = nodes.get("Roles");
        List<String> names = new ArrayList<>();
        for (Row r : saved)
            if (r.values[top.field("UserID")].equals(user))
                for (Row role : r.children.get(roles.number))
                    names.add(role.values[roles.field("RoleName")]);
        return names;
    }

    // PSSession -------------------------------------------------------------

    void session(Fields in, Fields out) throws Exception {
        Purchase p = new Purchase(in);
        signon.certificate(p);
        ReadStream req = p.stream("PSSessionReq");
        int op = req.getInt();
        try {
            WriteStream s = p.replyStream("PSSessionReply");
            s.putInt(0);
            if (op == 2) {                                      // GetComponent
                String requested = req.getString();
                if (!requested.equalsIgnoreCase(name))
                    throw new Refused(2, requested);
                s.putString(requested);
                shape(s);
            } else if (op == 5) {                               // GetExplainText
                String[] m = messages.get(req.getInt() + "," + req.getInt());
                s.putString(m == null ? "" : m[1]);
            } else if (op == 6) {                               // GetMessage: catalog text or the default
                String[] m = messages.get(req.getInt() + "," + req.getInt());
                String[] args = new String[req.getInt() - 1];
                String text = req.getString();
                for (int i = 0; i < args.length; i++)
                    args[i] = req.getString();
                s.putString(format(m == null ? text : m[0], args));
            } else {
                throw new Refused(17, "PSSession " + op);
            }
            s.commitToParent();
            p.reply(out, 0);
        } catch (Refused r) {
            refuse(p, out, r);
        }
    }

    /** GetComponent's reply after the name: the methods, the component's strings and its items. */
    private void shape(WriteStream s) throws IOException {
        s.putInt(methods.size());
        for (String m : methods)
            s.putString(m);
        for (String v : new String[] { name, displayName, "", name, "", "", "", "ENG" })
            s.putString(v);                 // name, display name, description, panel group, market, search records, language
        List<Object[]> items = new ArrayList<>();
        int[] types = { 1, 2, 5 };
        String[] lists = { "get", "create", "find" };
        for (int i = 0; i < 3; i++) {
            for (String k : keys.getOrDefault(lists[i], new ArrayList<>()))
                items.add(new Object[] { types[i], top, top.fields.get(top.field(k)) });
        }
        items(top, items);
        s.putInt(items.size());
        for (Object[] item : items) {
            int type = (Integer) item[0];
            Node n = (Node) item[1];
            s.putInt(type);
            s.putString(n == top ? "PS_ROOT" : n.name);
            if (type == 3) {
                Node c = (Node) item[2];
                for (Object v : new Object[] { c.name, 0, 1, c.level, c.number, c.name, c.record, "", "", 0 })
                    put(s, v);              // name, seq, access, scroll level and number, scroll name, record, subrecord, field, type
            } else {
                String[] f = (String[]) item[2];
                for (Object v : new Object[] { f[0], 0, f[6].contains("readonly") ? 2 : 1, n.level, n.number, n.name,
                        f[1], "", f[2], f[3].equals("number") ? 2 : 4 })
                    put(s, v);
            }
        }
    }

    /** The fields (type 4) and collections (type 3) of a level, each collection before its items. */
    private static void items(Node n, List<Object[]> items) {
        for (String[] f : n.fields)
            items.add(new Object[] { 4, n, f });
        for (Node c : n.children) {
            items.add(new Object[] { 3, n, c });
            items(c, items);
        }
    }

    private static void put(WriteStream s, Object v) throws IOException {
        if (v instanceof Integer)
            s.putInt((Integer) v);
        else
            s.putString((String) v);
    }

    // PSBusComp -------------------------------------------------------------

    void busComp(Fields in, Fields out) throws Exception {
        Purchase p = new Purchase(in);
        signon.certificate(p);
        ReadStream req = p.stream("BCReq");
        int op = req.getInt();
        String bc = req.getString();
        req.getInt();                       // suspend formatting
        boolean dummyRows = req.getInt() != 0;
        req.getInt();                       // stop on first error
        try {
            if (!bc.equalsIgnoreCase(name))
                throw new Refused(2, bc);
            WriteStream s = p.replyStream("BCReply");
            s.putInt(0);
            int origin = -1;
            Row row;
            if (op == FIND) {
                find(s, keys(req));
                row = null;
            } else if (op == GET || op == CREATE) {
                req.getInt();               // history items: get, edit
                req.getInt();
                Map<String, String> k = keys(req);
                if (op == GET) {
                    origin = get(k);
                    row = copy(top, saved.get(origin));
                } else {
                    row = create(k);
                }
                if (dummyRows)
                    addDummyRows(top, row);
            } else if (op == PROPERTYINFO) {
                propertyInfo(s, req.getString(), req.getString());
                row = null;
            } else {
                origin = p.stream("BCPprState").getInt();
                row = readRow(p.stream("BCPprData"), top);
                if (op == SAVE || op == 4 || op == 5)
                    change(req, row);
                if (op == SAVE) {
                    dropBlankRows(top, row);
                    origin = save(origin, row);
                } else if (op == ITEMBYKEYS) {
                    s.putInt(itemByKeys(req, row));
                } else if (op != 4) {       // 4 SetProperty; 5 InvokeMethod and the effective-dated ops are not served
                    throw new Refused(17, op == 5 ? req.getString() : "PSBusComp " + op);
                }
            }
            if (row != null) {
                level(s, top, List.of(row));
                WriteStream state = p.replyStream("BCPprState");
                state.putInt(origin);
                state.commitToParent();
                WriteStream data = p.replyStream("BCPprData");
                writeRow(data, top, row);
                data.commitToParent();
            }
            s.commitToParent();
            p.replyStream("PcmGlobals").commitToParent();
            p.replyStream("PcmObjects").commitToParent();
            p.reply(out, 0);
        } catch (Refused r) {
            refuse(p, out, r);
        }
    }

    /** The keys of a request: a count, then names (upper case) and typed values. */
    private static Map<String, String> keys(ReadStream req) throws IOException {
        Map<String, String> k = new HashMap<>();
        for (int n = req.getInt(); n > 0; n--)
            k.put(req.getString().toUpperCase(), value(req));
        return k;
    }

    /** A typed value (CISvc.serializeObject) as text. */
    private static String value(ReadStream req) throws IOException {
        int type = req.getInt();
        if (type == 1)
            return req.getInt() != 0 ? "Y" : "N";
        if (type == 2)
            return String.valueOf(req.getInt());
        return req.getString();
    }

    /** Whether a saved instance has these key values; find matches a value's start. */
    private boolean matches(Row row, Map<String, String> k, boolean prefix) throws Refused {
        for (Map.Entry<String, String> e : k.entrySet()) {
            int f = top.field(e.getKey());
            if (f < 0)
                throw new Refused(63, e.getKey());
            String v = row.values[f];
            if (prefix ? !v.startsWith(e.getValue()) : !v.equals(e.getValue()))
                return false;
        }
        return true;
    }

    /** Find's reply: the count of matches, the count of get keys, then each match's get keys. */
    private void find(WriteStream s, Map<String, String> k) throws IOException, Refused {
        List<Row> found = new ArrayList<>();
        for (Row r : saved)
            if (matches(r, k, true))
                found.add(r);
        List<String> getKeys = keys.get("get");
        s.putInt(found.size());
        s.putInt(getKeys.size());
        for (Row r : found) {
            for (String key : getKeys) {
                s.putString(key);
                s.putInt(4);
                s.putString(r.values[top.field(key)]);
            }
        }
    }

    private int get(Map<String, String> k) throws Refused {
        int found = -1;
        for (int i = 0; i < saved.size(); i++) {
            if (matches(saved.get(i), k, false)) {
                if (found >= 0)
                    throw new Refused(51);
                found = i;
            }
        }
        if (found < 0)
            throw new Refused(50);
        return found;
    }

    private Row create(Map<String, String> k) throws Refused {
        for (Row r : saved)
            if (matches(r, k, false))
                throw new Refused(3);
        Row row = new Row(top);
        for (Map.Entry<String, String> e : k.entrySet())
            row.values[top.field(e.getKey())] = e.getValue();
        return row;
    }

    /**
     * A save here checks only that a new instance's create keys are not already taken. It enforces
     * no fields marked required and runs no component logic, whereas the real application server
     * validates the component and runs its save processing before writing to its database. The
     * instance only replaces or joins the in-memory list, so it is lost when this process ends.
     */
    private int save(int origin, Row row) throws Refused {
        if (origin < 0) {
            Map<String, String> k = new HashMap<>();
            for (String key : keys.get("create"))
                k.put(key, row.values[top.field(key)]);
            create(k);
            saved.add(row);
            return saved.size() - 1;
        }
        saved.set(origin, row);
        return origin;
    }

    /** Applies the queued changes (CIQueuedOpInfo): 0 set a field, 1 insert a row after, 2 delete. */
    private void change(ReadStream req, Row top) throws IOException, Refused {
        for (int n = req.getInt(); n > 0; n--) {
            int type = req.getInt();
            Row row = top, parent = null;
            Node node = this.top;
            List<Row> rows = null;
            int index = 0;
            for (int level = req.getInt(); level > 0; level--) {
                int scroll = req.getInt();
                index = req.getInt();
                parent = row;
                rows = parent.children.get(scroll);
                node = node.children.get(scroll);
                row = index < rows.size() ? rows.get(index) : null;
            }
            if (type == 0) {
                String name = req.getString();
                req.getString();            // record, field
                req.getString();
                String v = value(req);
                int f = node.field(name);
                if (f < 0 || row == null)
                    throw new Refused(63, name);
                if (node.fields.get(f)[6].contains("readonly"))
                    throw new Refused(56, name);
                row.values[f] = v;
            } else if (type == 1 && rows != null) {
                rows.add(Math.min(index + 1, rows.size()), new Row(node));
            } else if (type == 2 && row != null) {
                rows.remove(index);
            }
        }
    }

    /** ItemByKeys: the row of a collection whose key fields have the given values. */
    private int itemByKeys(ReadStream req, Row top) throws IOException, Refused {
        Row row = top;
        Node node = this.top;
        List<Row> rows = null;
        int level = req.getInt();
        for (int l = 1; l <= level; l++) {
            int scroll = req.getInt(), index = req.getInt();
            node = node.children.get(scroll);
            rows = row.children.get(scroll);
            if (l < level)
                row = rows.get(index);
        }
        String[] args = new String[req.getInt()];
        for (int i = 0; i < args.length; i++)
            args[i] = value(req);
        List<Integer> keyFields = new ArrayList<>();
        for (int f = 0; f < node.fields.size(); f++)
            if (node.fields.get(f)[6].contains("key"))
                keyFields.add(f);
        for (int r = 0; rows != null && args.length <= keyFields.size() && r < rows.size(); r++) {
            boolean match = true;
            for (int i = 0; i < args.length; i++)
                match &= rows.get(r).values[keyFields.get(i)].equals(args[i]);
            if (match)
                return r;
        }
        throw new Refused(27, node.name);
    }

    /** PropertyInfo: long and short label, field type, format, edits, length, decimals. */
    private void propertyInfo(WriteStream s, String record, String field) throws IOException, Refused {
        for (Node n : nodes.values()) {
            if (field.isEmpty() && n.record.equals(record)) {
                for (Object v : new Object[] { n.name, n.name, 0, 0, 0, 0, 0 })
                    put(s, v);
                return;
            }
            for (String[] f : n.fields) {
                if (f[1].equals(record) && f[2].equals(field)) {
                    int edits = (f[6].contains("key") ? 1 : 0) | (f[6].contains("required") ? 1 << 8 : 0);
                    int type = Arrays.asList("char", "", "number", "", "date").indexOf(f[3]);
                    for (Object v : new Object[] { f[5], f[5], type, 0, edits, Integer.parseInt(f[4]), 0 })
                        put(s, v);
                    return;
                }
            }
        }
        throw new Refused(63, record + "." + field);
    }

    // Rows ------------------------------------------------------------------

    /** A level as CISvc.deserializeReplyLevel reads it: values by field then row, then the collections. */
    private static void level(WriteStream s, Node n, List<Row> rows) throws IOException {
        s.putInt(rows.size());
        s.putInt(0);                        // not effective-dated
        for (int f = 0; f < n.fields.size(); f++) {
            for (Row r : rows) {
                s.putInt(4);
                s.putString(r.values[f]);
            }
        }
        for (int c = 0; c < n.children.size(); c++)
            for (Row r : rows)
                level(s, n.children.get(c), r.children.get(c));
    }

    private static void writeRow(WriteStream s, Node n, Row row) throws IOException {
        for (String v : row.values)
            s.putString(v);
        for (int c = 0; c < n.children.size(); c++) {
            s.putInt(row.children.get(c).size());
            for (Row r : row.children.get(c))
                writeRow(s, n.children.get(c), r);
        }
    }

    private static Row readRow(ReadStream s, Node n) throws IOException {
        Row row = new Row(n);
        for (int f = 0; f < row.values.length; f++)
            row.values[f] = s.getString();
        for (int c = 0; c < n.children.size(); c++)
            for (int i = s.getInt(); i > 0; i--)
                row.children.get(c).add(readRow(s, n.children.get(c)));
        return row;
    }

    private static Row copy(Node n, Row row) {
        Row c = new Row(n);
        System.arraycopy(row.values, 0, c.values, 0, c.values.length);
        for (int i = 0; i < n.children.size(); i++)
            for (Row r : row.children.get(i))
                c.children.get(i).add(copy(n.children.get(i), r));
        return c;
    }

    /** A blank row in each empty collection, for the caller to fill in. */
    private static void addDummyRows(Node n, Row row) {
        for (int i = 0; i < n.children.size(); i++) {
            if (row.children.get(i).isEmpty())
                row.children.get(i).add(new Row(n.children.get(i)));
            for (Row r : row.children.get(i))
                addDummyRows(n.children.get(i), r);
        }
    }

    /** Dummy rows left blank are not saved. */
    private static void dropBlankRows(Node n, Row row) {
        for (int i = 0; i < n.children.size(); i++) {
            for (Row r : row.children.get(i))
                dropBlankRows(n.children.get(i), r);
            row.children.get(i).removeIf(Row::blank);
        }
    }

    // Messages --------------------------------------------------------------

    private static String format(String text, String[] args) {
        for (int i = args.length; i > 0; i--)
            text = text.replace("%" + i, args[i - 1]);
        return text;
    }

    /** The refusal as an SMM.Catalog message (length, set, number, text, explain, severity E). */
    private void refuse(Purchase p, Fields out, Refused r) throws IOException {
        String[] m = messages.getOrDefault("91," + r.number, new String[] { "Message 91," + r.number, "" });
        WriteFrame msg = p.replyFrame("SMM.Catalog");
        WriteStream s = new WriteStream(msg, null, 128);
        s.putInt(0);
        s.putInt(91);
        s.putInt(r.number);
        s.putString(format(m[0], r.args));
        s.putString(m[1]);
        s.putInt('E');
        s.commitToParent();
        msg.commitToParent();
        p.reply(out, r.number);
    }
}
