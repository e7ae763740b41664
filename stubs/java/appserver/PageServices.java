/*
 * Part of the stand-in for the application server (see AppServer): the page service that
 * psft.pt8.jb.ICService calls (ICPanel, and ICScript for iScripts).
 */
package appserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import psft.pt8.net.ND;
import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteFrame;
import psft.pt8.net.WriteStream;

/**
 * ICPanel builds a page from the request that the web server passes on (PCGlobalRequestService):
 * its path and its parameters. The reply has the layout ICService reads: ICPanelRep (charset,
 * redirect URL, state numbers, page), PcmGlobals, PcmObjects, ICStatusBlock, ICContentList,
 * ContentType, Headers, Cookies and RedirectURL. An iScript's answer (path .../s/...) is marked
 * cacheable for the web server (PSCache-Control, PortalCacheContent). When the versions of the
 * managed objects that the request's CTX carries (psft.pt8.clearlist.MgrRepository) are older
 * than those of managers.txt, the reply has a clear list: an SMM.Clearlist frame with the newer
 * versions, laid out as MgrRepository.deserializeVersions reads them.
 */
final class PageServices {

    /** Replies so far: each page shows its number, so a page kept by the web server shows. */
    private final AtomicInteger replies = new AtomicInteger();
    /** manager id to the version of its objects */
    private final Map<Integer, Integer> versions = new TreeMap<>();

    PageServices(Path managers) throws IOException {
        if (!Files.exists(managers))
            return;
        for (String line : Files.readAllLines(managers, StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (!line.startsWith("#") && f.length == 2)
                versions.put(Integer.valueOf(f[0]), Integer.valueOf(f[1]));
        }
    }

    void icPanel(Fields in, Fields out) throws Exception {
        Purchase p = new Purchase(in);
        clearList(p);
        // Unlike the application server, this stub runs no page for the path; it only echoes the
        // path and each parameter into a small HTML body.
        String path = p.stream("PathInfo").getString();
        StringBuilder page = new StringBuilder("<html><head><title>").append(path)
            .append("</title></head><body>\n<h1>").append(path.substring(path.lastIndexOf('/') + 1))
            .append("</h1>\n");
        int state = 0;
        ReadStream params = p.stream("Parameters");
        for (int i = params.getInt(); i > 0; i--) {
            String name = params.getString();
            for (int j = params.getInt(); j > 0; j--) {
                String value = params.getString();
                page.append("<p>").append(name).append('=').append(value).append("</p>\n");
                if (name.equals("ICStateNum"))
                    state = Integer.parseInt(value);
            }
        }
        page.append("<p>reply ").append(replies.incrementAndGet()).append("</p>\n</body></html>\n");
        WriteStream s = p.replyStream("ICPanelRep");
        s.putString("UTF-8");
        s.putString("");                  // redirect URL
        s.putInt(state + 1);              // state number of this page
        s.putInt(1);                      // first saved state
        s.putBin(page.toString().getBytes(StandardCharsets.UTF_8));
        s.commitToParent();
        p.replyStream("PcmGlobals").commitToParent();
        p.replyStream("PcmObjects").commitToParent();
        p.replyFrame("ICStatusBlock").commitToParent();
        s = p.replyStream("ICContentList");
        s.putInt(0);
        s.commitToParent();
        s = p.replyStream("ContentType");
        s.putString("text/html");
        s.commitToParent();
        s = p.replyStream("Headers");
        if (path.contains("/s/")) {       // an iScript's answer: the web server may keep it a minute
            s.putInt(2);
            s.putString("PSCache-Control");
            s.putString("public,max-age=1");
            s.putString("PortalCacheContent");
            s.putString("true");
        } else
            s.putInt(0);
        s.commitToParent();
        s = p.replyStream("Cookies");
        s.putInt(0);
        s.commitToParent();
        s = p.replyStream("RedirectURL");
        s.putString("");
        s.commitToParent();
        p.reply(out, ND.NET_OK);
    }

    /**
     * Adds a clear list to the reply for the managers whose version in the CTX stream (a count, then id and version pairs: one byte
     * for an id, 255 and four bytes for a version) is not the one here.
     */
    private void clearList(Purchase p) throws IOException {
        ReadStream ctx = p.stream("CTX");
        byte[] b = ctx.getBin(ctx.getAvailable());
        Map<Integer, Integer> held = new TreeMap<>();
        for (int i = 0; i < b.length && !held.keySet().containsAll(versions.keySet()); i++) {
            int end = i + 1 + 6 * (b[i] & 0xff), j = i + 1;
            held.clear();
            for (; end <= b.length && j < end && b[j + 1] == (byte) 0xff; j += 6)
                held.put(b[j] & 0xff, java.nio.ByteBuffer.wrap(b, j + 2, 4).getInt());
            if (j < end)
                held.clear();
        }
        Map<Integer, Integer> changed = new TreeMap<>(versions);
        changed.entrySet().removeIf(e -> e.getValue().equals(held.get(e.getKey())));
        if (changed.isEmpty())
            return;
        WriteFrame msg = p.replyFrame("SMM.Clearlist");
        WriteStream s = new WriteStream(msg, null, 64);
        s.putInt(changed.size());
        for (Map.Entry<Integer, Integer> e : changed.entrySet()) {
            s.putInt(e.getKey());
            s.putInt(e.getValue());
        }
        s.commitToParent();
        msg.commitToParent();
    }
}
