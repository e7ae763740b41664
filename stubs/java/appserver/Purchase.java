/*
 * Part of the stand-in for the application server (see AppServer).
 */
package appserver;

import java.io.IOException;
import java.nio.ByteBuffer;
import psft.pt8.net.ReadStream;
import psft.pt8.net.RecvBuf;
import psft.pt8.net.SendBuf;
import psft.pt8.net.WriteFrame;
import psft.pt8.net.WriteStream;

/**
 * The PURCHASE payload of the application's services (psft.pt8.net SendBuf/RecvBuf): the
 * request's streams by name, and a reply of streams and a return code. A reply stream is filled
 * with its put methods and then committed with commitToParent().
 */
public final class Purchase {

    private final RecvBuf request;
    private final SendBuf reply = new SendBuf(256);

    public Purchase(Fields in) throws IOException {
        request = new RecvBuf(in.getBytes("PURCHASE"));
    }

    /** The request stream of this name. */
    public ReadStream stream(String name) throws IOException {
        return request.getFirstStream(name);
    }

    /** A new reply stream of this name. */
    public WriteStream replyStream(String name) throws IOException {
        return new WriteStream(reply, name, 256);
    }

    /** A new reply frame of this name (its streams are made with new WriteStream(frame, ...)). */
    public WriteFrame replyFrame(String name) throws IOException {
        return new WriteFrame(reply, name, 256);
    }

    /** Puts the reply, with the return code rc, into the PURCHASE field of out. */
    public void reply(Fields out, int rc) throws IOException {
        reply.commit();
        byte[] bytes = reply.getBuf();
        ByteBuffer.wrap(bytes).putInt(16, rc);
        out.add("PURCHASE", bytes);
    }
}
