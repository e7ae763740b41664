/*
 * Serializable holder for a response body's bytes, its encoding, its content type and a header
 * table.
 */
package psft.pt8.util;

import java.io.Serializable;
import java.util.Hashtable;

public class Content implements Serializable {
    public byte[] bytes;
    public String encoding;
    public String contentType;

    /**
     * The constructor replaces this default with the caller's table, so setHeader writes into that
     * same table.
     */
    private Hashtable headers = new Hashtable(15, (float) 0.9);

    public Content(byte[] bytes, String encoding, Hashtable headers) {
        this.bytes = bytes;
        this.encoding = encoding;
        this.headers = headers;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Names are lowercased before use as keys, so "Content-Type" and "content-type" share one
     * entry, and the later put wins.
     */
    public void setHeader(String name, String value) {
        headers.put(name.toLowerCase(), value);
    }

    public Hashtable getHeaderHashtable() {
        return headers;
    }

}
