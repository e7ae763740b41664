package bea.jolt;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * The network handler of one connection. openConnection opens the socket and establishes the
 * connection (ESTCON, or RECONNECT after an idle close); then a reader and a writer thread move
 * the frames between the socket and the queues: send queues a DATAXFER frame and waits until it
 * is written, recv waits for the frame that answers a message id. checkAuth asks the server for
 * the session's settings (CHECKAUTH); in transient mode an idler thread closes the connection
 * after the idle timeout and the next send reconnects. The link is neither encrypted nor
 * compressed.
 */
final class NwHdlr extends Hdlr {

    /**
     * The server assigns it on connect. A reconnect sends it back, so the server can find the same
     * session.
     */
    int h_session_id = MsgHdr.SESSION_UNKNOWN;
    NwState h_nwstate = new NwState();
    boolean h_encrypt = false;
    /** in milliseconds */
    long h_idle_timeout;

    private String h_addr;
    private String h_bind_addr;
    private int h_min_port;
    private int h_hdlr_id = MsgHdr.HANDLER_UNKNOWN;
    private int h_cmplimit;
    private boolean h_transient;
    private long h_sndtimeout;
    private long h_rcvtimeout;
    private SessionState h_callback;
    private Socket h_socket;
    private InQ h_inq;
    private OutQ h_outq;
    private NwReader h_reader;
    private NwWriter h_writer;
    private NwIdler h_idler;

    /* cipher state per direction, left unset while the link is not encrypted */
    private boolean[] h_snd_init = { false }, h_rcv_init = { false };
    private int[] h_snd_i = { 0 }, h_snd_j = { 0 }, h_rcv_i = { 0 }, h_rcv_j = { 0 };
    private byte[] h_snd_table = new byte[256], h_rcv_table = new byte[256];

    NwHdlr(String addr, int idx) {
        h_addr = addr;
    }

    NwHdlr(String addr, int idx, String bindAddr, int minPort) {
        this(addr, idx);
        h_bind_addr = bindAddr;
        h_min_port = minPort;
    }

    void setAttributes(JoltSessionAttributes attr) {
        h_sndtimeout = attr.getInt("SENDTIMEOUT", 0) * 1000L;
        h_rcvtimeout = attr.getInt("RECVTIMEOUT", 0) * 1000L;
    }

    int get_h_cmplimit() {
        return h_cmplimit;
    }

    void set_h_cmplimit(int cmplimit) {
        h_cmplimit = cmplimit;
    }

    void setSessionId(int id) {
        h_writer.setSessionId(id);
        if (h_idler != null)
            h_idler.setSessionId(id);
    }

    void setIdleTimeout(long idleTimeout) {
        h_idle_timeout = idleTimeout;
    }

    void setDisconnectCallback(SessionState sessionState) {
        h_callback = sessionState;
    }

    /**
     * addr is //host:port. oplimit bounds the connect, in milliseconds (0: none).
     */
    void openConnection(String addr, long oplimit) {
        // After an idle close the state is DISCONNECT and the server is asked to reconnect;
        // otherwise a new connection is established.
        boolean reconnect = h_nwstate.getState() == NwState.DISCONNECT;
        int code = reconnect ? MsgHdr.J_RECONNECT : MsgHdr.J_ESTCON;
        try {
            int colon = addr.lastIndexOf(':');
            // The host lies between an optional "//" and the last colon, with any brackets
            // removed: "//[::1]:9000" gives host "::1" and port 9000.
            String host = addr.substring(addr.startsWith("//") ? 2 : 0, colon).replace("[", "").replace("]", "");
            h_socket = new Socket();
            // A local port of 0 lets the system choose one.
            if (h_bind_addr != null)
                h_socket.bind(new InetSocketAddress(h_bind_addr, h_min_port));
            // An oplimit of 0 gives an unbounded connect.
            h_socket.connect(new InetSocketAddress(host, Integer.parseInt(addr.substring(colon + 1))), (int) oplimit);
            // Small frames are written without delay.
            h_socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(h_socket.getInputStream()));
            byte[] data = reconnect ? MsgData.getReconnectBuf() : MsgData.getEstconBuf();
            h_socket.getOutputStream().write(MsgHdr.addHdr(code, h_session_id, h_hdlr_id, MsgHdr.MSGID_SETUP, data));
            byte[] hdr = new byte[MsgHdr.HDR_LEN];
            in.readFully(hdr);
            // The header's length covers the header too, so a total of HDR_LEN + 12 leaves 12
            // bytes of reply.
            byte[] reply = new byte[MsgHdr.getLength(hdr) - MsgHdr.HDR_LEN];
            in.readFully(reply);
            // The reply must be valid and must carry the request's code with the J_REPLY bit. A
            // reconnect must report OK, and an establish must report no encryption; anything else
            // is refused.
            if (!MsgHdr.isValid(hdr) || MsgHdr.getMsgCode(hdr) != (code | MsgHdr.J_REPLY)
                || (reconnect ? MsgData.getReconnectStatus(reply) != MsgData.RECONNECT_STATUS_OK
                    : MsgData.getEstconEncrypt(reply) != 0))
                throw new IOException(Jolt.getString("NwHdlr_refused"));
            // These server-assigned ids go into every later frame header.
            h_session_id = MsgHdr.getSessionId(hdr);
            h_hdlr_id = MsgHdr.getHandlerId(hdr);
            // Each connection gets new queues and new reader and writer threads.
            h_inq = new InQ();
            h_outq = new OutQ();
            h_reader = new NwReader(this, in, h_inq, h_rcv_init, h_rcv_i, h_rcv_j, h_rcv_table);
            h_writer = new NwWriter(this, h_socket.getOutputStream(), h_outq, h_snd_init, h_snd_i, h_snd_j, h_snd_table);
            h_reader.start();
            h_writer.start();
            // The state becomes OPEN only once both threads run.
            h_nwstate.setState(NwState.OPEN);
            if (h_transient)
                startIdler();
        } catch (IOException | RuntimeException e) {
            // Any failure closes the socket and reports TPEJOLT, with the cause attached.
            closeSocket();
            throw new SessionException(JoltException.TPEJOLT, null, Jolt.getString("NwHdlr_connect_error") + addr, e);
        }
    }

    /**
     * Exchanges CHECKAUTH with the server and returns the session id it gave.
     */
    Object[] checkAuth(boolean retain) {
        // Request and reply both use MSGID_SETUP.
        sendFrame(MsgHdr.J_CHECKAUTH, MsgHdr.MSGID_SETUP, MsgData.getCheckauthBuf(), h_sndtimeout);
        byte[] reply = recv(MsgHdr.MSGID_SETUP, h_rcvtimeout);
        h_cmplimit = MsgData.getCheckauthCmplimit(reply);
        h_transient = MsgData.getCheckauthMode(reply) == MsgData.J_TRANSIENT;
        if (h_transient)
            startIdler();
        // Without retain, the connection ends right after the settings are read.
        if (!retain)
            closeConnection(SESSION_CLOSE);
        return new Object[] { Integer.valueOf(h_session_id) };
    }

    private void startIdler() {
        // With an idle timeout of 0 there is no idler, so a transient connection stays open.
        if (h_idle_timeout > 0) {
            h_idler = new NwIdler(this);
            h_idler.start();
        }
    }

    void send(int msgid, byte[] buf, int len, long oplimit) {
        // Checked and reopened under h_nwstate's lock, so that concurrent senders reconnect only
        // once.
        synchronized (h_nwstate) {
            if (h_nwstate.getState() == NwState.DISCONNECT)
                openConnection(h_addr, oplimit);
        }
        // Only the first len bytes are copied, so the caller may reuse buf once this returns.
        sendFrame(MsgHdr.J_DATAXFER, msgid, Arrays.copyOf(buf, len), oplimit);
    }

    /**
     * Queues a frame for the writer and waits until it is written.
     */
    private void sendFrame(int code, int msgid, byte[] data, long oplimit) {
        try {
            // A state change the state object refuses is reported as a send error.
            h_nwstate.setState(NwState.MSG_SENT);
        } catch (JoltException e) {
            throw new SessionException(JoltException.TPEJOLT, null, Jolt.getString("NwHdlr_send_error"), e);
        }
        IOBuf buf = new IOBuf(msgid, MsgHdr.addHdr(code, h_session_id, h_hdlr_id, msgid, data),
            System.currentTimeMillis(), IOBuf.READY_TO_SEND);
        int id = h_outq.putInQ(buf);
        int status;
        try {
            // An interrupt counts as a write error. With neither bit set when oplimit ends, the
            // send has timed out.
            status = buf.waitOnBuf(IOBuf.SENT | IOBuf.WRITE_ERROR, IOBuf.WAITING_FOR_SEND, oplimit);
        } catch (InterruptedException e) {
            status = IOBuf.WRITE_ERROR;
        }
        if ((status & IOBuf.SENT) != 0) {
            h_outq.remove(id);
            return;
        }
        throw new SessionException(JoltException.TPEJOLT, null,
            Jolt.getString((status & IOBuf.WRITE_ERROR) != 0 ? "NwHdlr_send_error" : "NwHdlr_send_timeout"), null);
    }

    /**
     * Waits for the frame that answers msgid and returns its data; null if the wait was cancelled.
     * oplimit is in milliseconds (0: no limit).
     */
    byte[] recv(int msgid, long oplimit) {
        IOBuf buf;
        // If the reader has already queued the answer, that buffer is used; otherwise an empty one
        // is registered for it to fill. The lock keeps it to one buffer per id.
        synchronized (h_inq) {
            buf = h_inq.get(msgid);
            if (buf == null) {
                buf = new IOBuf(msgid, new byte[0], System.currentTimeMillis(), IOBuf.NO_STATUS);
                h_inq.append(msgid, buf);
            }
        }
        int status = IOBuf.READ_ERROR;
        try {
            // the reader sets ERROR before it fails the waiting buffers
            if ((h_reader.isAlive() && h_nwstate.getState() != NwState.ERROR)
                || (buf.getStatus() & IOBuf.RECEIVED) != 0)
                status = buf.waitOnBuf(IOBuf.RECEIVED | IOBuf.READ_ERROR | IOBuf.CANCELLED,
                    IOBuf.WAITING_TO_RECEIVE, oplimit);
        } catch (InterruptedException e) {
            // An interrupt counts as a cancel, so recv returns null.
            status = IOBuf.CANCELLED;
        }
        // The entry is removed whatever the outcome.
        h_inq.remove(msgid);
        if ((status & IOBuf.RECEIVED) != 0) {
            // unsolicited messages (negative ids) answer no request
            if (msgid >= 0)
                h_nwstate.setState(NwState.MSG_RECD);
            return MsgHdr.stripHdr(buf.getData());
        }
        if ((status & IOBuf.CANCELLED) != 0)
            return null;
        // With no status bit set, the wait timed out. The reader's exception, if any, is attached
        // as the cause.
        throw new SessionException(JoltException.TPEJOLT, null,
            Jolt.getString((status & IOBuf.READ_ERROR) != 0 ? "NwHdlr_recv_error" : "NwHdlr_recv_timeout"),
            h_reader.r_exception);
    }

    /**
     * A recv waiting on msgid wakes with CANCELLED and returns null.
     */
    void cancel(int msgid) {
        IOBuf buf = h_inq.get(msgid);
        if (buf != null)
            buf.notifyAllBuf(IOBuf.ANY_STATUS, IOBuf.CANCELLED);
        h_inq.removeAll(msgid);
    }

    /**
     * Closes the connection: with CLOSE when no request is outstanding. SESSION_CLOSE ends it;
     * any other code (the idler's) leaves it to be reconnected.
     */
    void closeConnection(int closeCode) {
        int state = h_nwstate.getState();
        try {
            // The CLOSE exchange happens only when no request is outstanding; a connection in any
            // other open state is marked ERROR without it.
            if (state == NwState.IDLE) {
                sendFrame(MsgHdr.J_CLOSE, MsgHdr.MSGID_SETUP, MsgData.getCloseBuf(), h_sndtimeout);
                recv(MsgHdr.MSGID_SETUP, h_rcvtimeout);
            } else if (state != NwState.DISCONNECT && state != NwState.CLOSED) {
                h_nwstate.setState(NwState.ERROR);
            }
            // CLOSED is final; any other code leaves DISCONNECT, so the next send reconnects.
            if (state != NwState.CLOSED)
                h_nwstate.setState(closeCode == SESSION_CLOSE ? NwState.CLOSED : NwState.DISCONNECT);
        } catch (JoltException e) {
            // A failed exchange forces the connection through ERROR to CLOSED.
            h_nwstate.setState(NwState.ERROR);
            h_nwstate.setState(NwState.CLOSED);
        }
        // Only a session close stops the idler; the idler's own close leaves it running.
        if (closeCode == SESSION_CLOSE && h_idler != null)
            h_idler.done();
        // These may be null if openConnection failed before the threads were made.
        if (h_reader != null)
            h_reader.done();
        if (h_writer != null)
            h_writer.done();
        closeSocket();
    }

    /**
     * Called by the reader when the connection is lost.
     */
    void onDisconnect() {
        // The session hears of the loss before the writer stops; the reader that called this is
        // left to end on its own.
        if (h_callback != null)
            h_callback.onDisconnect();
        h_writer.done();
        closeSocket();
    }

    boolean isAlive() {
        // DISCONNECT still counts as alive, since the next send reconnects.
        int state = h_nwstate.getState();
        return state == NwState.DISCONNECT
            || (state != NwState.ERROR && state != NwState.CLOSED && h_reader != null && h_reader.isAlive());
    }

    private void closeSocket() {
        try {
            if (h_socket != null)
                h_socket.close();
        } catch (IOException e) {
        }
    }
}
