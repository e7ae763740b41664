/*
 * Part of the stand-in for the application server (see AppServer): the attachment service
 * (FileAttach) that psft.pt8.jb.FileAttachService, FileViewService and FileDetachService call.
 */
package appserver;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import psft.pt8.net.ND;
import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;

/**
 * Keeps uploaded files in memory, one a directory. The first int of the request's FileAttach
 * stream is the action: 1 upload a chunk (check number, file size, chunk size, first and last
 * flags, data), answered in FileAttachRep (1, return code, directory) once the last chunk matches
 * the size and CRC-32 check number; 2 view and 4 detach (directory, file name), answered in
 * FileViewRep or FileDetachRep (action, length, return code, pages, the file's bytes).
 */
final class FileAttachServices {

    /** return codes: the upload came in damaged; no such directory */
    static final int BAD_UPLOAD = 1, NO_FILE = 9;

    private final Map<String, ByteArrayOutputStream> pending = new ConcurrentHashMap<>();
    /**
     * Files live only in this process's memory and are gone when it ends, unlike the application
     * server, which keeps attachments in storage outside itself.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicInteger dirs = new AtomicInteger();

    void call(Fields in, Fields out) throws Exception {
        Purchase p = new Purchase(in);
        ReadStream rq = p.stream("FileAttach");
        int action = rq.getInt();
        if (action == 1) {
            upload(p, rq, out);
            return;
        }
        byte[] file = files.get(rq.getString());
        WriteStream s = p.replyStream(action == 2 ? "FileViewRep" : "FileDetachRep");
        s.putInt(action);
        s.putInt(file == null ? 0 : file.length);
        s.putInt(file == null ? NO_FILE : 0);
        if (file != null) {
            s.putInt(1);
            for (byte b : file)
                s.putByte(b);
        }
        s.commitToParent();
        p.reply(out, ND.NET_OK);
    }

    private void upload(Purchase p, ReadStream rq, Fields out) throws Exception {
        String checkNum = rq.getString();
        long size = Long.parseLong(rq.getString());
        rq.getString();                                   // chunk size
        boolean first = rq.getInt() == 1, last = rq.getInt() == 1;
        ByteArrayOutputStream data = first ? new ByteArrayOutputStream() : pending.get(checkNum);
        int rc = 0;
        String dir = "";
        if (data == null) {
            rc = BAD_UPLOAD;
        } else {
            data.write(rq.getBin());
            pending.put(checkNum, data);
        }
        if (data != null && last) {
            pending.remove(checkNum);
            CRC32 crc = new CRC32();
            crc.update(data.toByteArray());
            if (data.size() != size || !String.valueOf(crc.getValue()).equals(checkNum)) {
                rc = BAD_UPLOAD;
            } else {
                dir = "ATT" + dirs.incrementAndGet();
                files.put(dir, data.toByteArray());
            }
        }
        WriteStream s = p.replyStream("FileAttachRep");
        s.putInt(1);
        s.putInt(rc);
        s.putString(dir);
        s.commitToParent();
        p.reply(out, ND.NET_OK);
    }
}
