package psft.pt8.wl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

import javax.servlet.http.HttpSession;

import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.util.PSHttpUtil;
import psft.pt8.virusscan.VirusScanProviderManager;
import psft.pt8.virusscan.VirusScanResult;

/**
 * Reads a multipart/form-data upload: its fields answer getParameter, and each file goes to a new
 * directory under the site's "psft" folder (the one DirRemover sweeps), keyed by the name of its
 * form field, e.g. "#ICOrigFileName1". Each saved file is scanned; a file that is empty, or that
 * the scan finds anything but clean or disabled, is removed again, so getFile returns null and
 * the caller reads the reason from the other getters.
 */
public class FileAttach
{
    private PSHttpServletRequest request;
    private Hashtable fields = new Hashtable();
    private Hashtable files = new Hashtable();
    private String saveDirectory;
    private int formSize;
    private String charset;

    public FileAttach(PSHttpServletRequest request, HttpSession session, Properties sessionProps) throws IOException
    {
        this.request = request;
        formSize = request.getContentLength();
        charset = request.getCharacterEncoding() == null ? "UTF-8" : request.getCharacterEncoding();
        String type = request.getContentType();
        int pos = type == null ? -1 : type.indexOf("boundary=");
        // Not multipart, no boundary, or unknown length: nothing is read, getSaveDirectory is null
        // and getParameter gives only query values.
        if (pos < 0 || !type.toLowerCase().startsWith("multipart/form-data") || isUploadTooBig()) {
            return;
        }
        // 9 is the length of "boundary="; 'multipart/form-data; boundary="ab"; x=y' gives ab.
        String boundary = type.substring(pos + 9).split(";")[0].trim().replace("\"", "");
        String tempPath = request.getPathTranslated();
        // The trailing separator goes first, so the home suffix is at the end: ".../ps_1/" gives
        // ".../ps" and its "psft" folder.
        if (tempPath.endsWith(File.separator)) {
            tempPath = tempPath.substring(0, tempPath.lastIndexOf(File.separator));
        }
        File repository = new File(PSHttpUtil.getPSHomePrefix(tempPath) + File.separator + "psft");
        repository.mkdirs();
        // A new directory for each upload, so files of separate requests never meet.
        saveDirectory = Files.createTempDirectory(repository.toPath(), "attach").toString();
        // ISO-8859-1 gives one byte per char of the boundary.
        parse(new BufferedInputStream(request.getInputStream()), ("\r\n--" + boundary).getBytes("ISO-8859-1"));
    }

    /**
     * The body starts with the boundary itself, so the first copy starts as if its CRLF were read.
     */
    private void parse(InputStream in, byte[] delim) throws IOException
    {
        // Anything before the first boundary is dropped; a body without one gives no fields and no
        // files.
        if (!copyPart(in, new ByteArrayOutputStream(), delim, 2)) {
            return;
        }
        // "--" after a boundary ends the body, CRLF starts the next part
        while (in.read() == '\r' && in.read() == '\n') {
            String name = null;
            String filename = null;
            String contentType = null;
            // A blank line ends the headers; the end of the stream also reads as "".
            for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = headerParam(line, "name");
                    filename = headerParam(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    // 13 is the length of "content-type:".
                    contentType = line.substring(13).trim();
                }
            }
            if (filename == null) {
                ByteArrayOutputStream value = new ByteArrayOutputStream();
                boolean more = copyPart(in, value, delim, 0);
                // The first value of a repeated field is kept.
                if (name != null && fields.get(name) == null) {
                    fields.put(name, value.toString(charset));
                }
                if (!more) {
                    return;
                }
            } else if (!saveFile(in, delim, name, filename, contentType)) {
                return;
            }
        }
    }

    private boolean saveFile(InputStream in, byte[] delim, String name, String filename, String contentType) throws IOException
    {
        // Only the last part of a client path is kept: "C:\docs\a.txt" gives "a.txt".
        String origName = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
        // An empty filename means no file was chosen; its part is read past and not saved.
        if (origName.length() == 0) {
            FileAttachment attachment = new FileAttachment(saveDirectory, origName, null, contentType);
            attachment.setNoFile(true);
            files.put(name, attachment);
            return copyPart(in, new ByteArrayOutputStream(), delim, 0);
        }
        // Saved under a generated name, never the client's, inside the upload's directory.
        File file = File.createTempFile("att", null, new File(saveDirectory));
        FileAttachment attachment = new FileAttachment(saveDirectory, origName, file.getName(), contentType);
        files.put(name, attachment);
        CRC32 crc = new CRC32();
        OutputStream out = new CheckedOutputStream(new BufferedOutputStream(new FileOutputStream(file)), crc);
        boolean more;
        try {
            more = copyPart(in, out, delim, 0);
        } finally {
            out.close();
        }
        // The CRC32 of the bytes written, as a decimal string.
        attachment.setCheckNum(String.valueOf(crc.getValue()));
        if (file.length() == 0) {
            attachment.setFileTooSmall(true);
            file.delete();
            return more;
        }
        VirusScanProviderManager manager = VirusScanProviderManager.getProviderManager();
        manager.initialize();
        VirusScanResult result = manager.scanFile(file);
        attachment.setVirusScanResult(result);
        if (!result.isClean() && result.getResult() != VirusScanResult.Result.DISABLED) {
            file.delete();
        }
        return more;
    }

    /**
     * Copies the bytes before the next delimiter to out; false when the body ends first. A
     * boundary holds no CR, so after a broken partial match only the current byte can start a
     * new one.
     */
    private static boolean copyPart(InputStream in, OutputStream out, byte[] delim, int matched) throws IOException
    {
        int b;
        while ((b = in.read()) != -1) {
            if (b == (delim[matched] & 0xff)) {
                if (++matched == delim.length) {
                    return true;
                }
                continue;
            }
            // With "\r\n-x" against "\r\n--b", the matched "\r\n-" is written as data and then
            // "x".
            out.write(delim, 0, matched);
            matched = b == delim[0] ? 1 : 0;
            if (matched == 0) {
                out.write(b);
            }
        }
        return false;
    }

    private String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(charset);
    }

    /**
     * The quoted value of name="..." in a header line, or null.
     */
    private static String headerParam(String line, String param)
    {
        // Needs "; " before the name and a quoted value: 'form-data; name="a"; filename="b.txt"'
        // gives "a" for name, since "; name=" can't match inside "; filename=".
        int pos = line.toLowerCase().indexOf("; " + param + "=\"");
        if (pos < 0) {
            return null;
        }
        // 4 is the length of "; " and "=\""; a value with no closing quote throws
        // StringIndexOutOfBoundsException.
        pos += param.length() + 4;
        return line.substring(pos, line.indexOf('"', pos));
    }

    private FileAttachment attachment(String key)
    {
        FileAttachment attachment = (FileAttachment) files.get(key);
        if (attachment == null) {
            // An unknown key gets an entry with no file and is kept, so every getter answers the
            // same for it.
            attachment = new FileAttachment(saveDirectory, null, null, null);
            attachment.setNoFile(true);
            files.put(key, attachment);
        }
        return attachment;
    }

    /**
     * A form field of the upload, else a parameter of the request's query string.
     */
    public String getParameter(String name)
    {
        String value = (String) fields.get(name);
        // An upload field wins over a query parameter of the same name.
        return value != null ? value : request.getParameter(name);
    }

    public Enumeration getParameterNames()
    {
        return fields.keys();
    }

    /**
     * An upload whose length is unknown or beyond getFormSize's range is not read.
     */
    public boolean isUploadTooBig()
    {
        return formSize < 0;
    }

    public File getFile(String key)
    {
        String sysName = attachment(key).getSysFileName();
        File file = sysName == null ? null : new File(saveDirectory, sysName);
        // A file removed as empty or after its scan gives null.
        return file != null && file.isFile() ? file : null;
    }

    public VirusScanResult getVirusScanResult(String key)
    {
        return attachment(key).getVirusScanResult();
    }

    public boolean isFileTooSmall(String key)
    {
        return attachment(key).isFileTooSmall();
    }

    public boolean isNoFile(String key)
    {
        return attachment(key).isNoFile();
    }

    public void setDetailReturnCode(String key, String code)
    {
        attachment(key).setDetailReturnCode(code);
    }

    public String getDetailReturnCode(String key)
    {
        return attachment(key).getDetailReturnCode();
    }

    public String getSaveDirectory()
    {
        return saveDirectory;
    }

    public String getOrigFileName(String key)
    {
        return attachment(key).getOrigFileName();
    }

    public String getSysFileName(String key)
    {
        return attachment(key).getSysFileName();
    }

    public int getFormSize()
    {
        return formSize;
    }

    public String getCheckNum(String key)
    {
        return attachment(key).getCheckNum();
    }
}
