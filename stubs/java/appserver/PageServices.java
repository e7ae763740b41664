/*
 * Part of the stand-in for the application server (see AppServer): the page service that
 * psft.pt8.jb.ICService calls (ICPanel).
 */
package appserver;

import java.nio.charset.StandardCharsets;
import psft.pt8.net.ND;
import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;

/**
 * ICPanel builds a page from the request that the web server passes on (PCGlobalRequestService):
 * its path and its parameters. The reply has the layout ICService reads: ICPanelRep (charset,
 * redirect URL, state numbers, page), PcmGlobals, PcmObjects, ICStatusBlock, ICContentList,
 * ContentType, Headers, Cookies and RedirectURL.
 */
final class PageServices {

    static void icPanel(Fields in, Fields out) throws Exception {
        Purchase p = new Purchase(in);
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
        page.append("</body></html>\n");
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
        for (String name : new String[] { "Headers", "Cookies" }) {
            s = p.replyStream(name);
            s.putInt(0);
            s.commitToParent();
        }
        s = p.replyStream("RedirectURL");
        s.putString("");
        s.commitToParent();
        p.reply(out, ND.NET_OK);
    }
}
