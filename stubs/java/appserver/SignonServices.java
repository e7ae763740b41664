/*
 * Part of the stand-in for the application server (see AppServer): its sign-on services.
 */
package appserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;
import psft.pt8.io.PSDataOutputStream;
import psft.pt8.net.ND;
import psft.pt8.net.ReadStream;
import psft.pt8.net.SendBuf;
import psft.pt8.net.WriteFrame;
import psft.pt8.net.WriteStream;

/**
 * GetCertificate signs users of users.txt on (a certificate, a PS_TOKEN auth token and the
 * password state of its fourth column), off, and switches a signed-on session to another user
 * (the switch fields, with that user's password);
 * StmGetTimeOut gives a signed-on user's session timeout (minutes, third column of users.txt);
 * GetWebProfile gives the settings of a web profile from webprofiles.properties
 * (PROFILE.FIELD=value); StmChgPswd changes a signed-on user's password. The layouts are those the psft.pt8.net and auth readers expect.
 */
final class SignonServices {

    private final AppServer server;
    private final Properties profiles = new Properties();
    /** signed-on users by certificate (hex) */
    private final Map<String, String> signedOn = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    SignonServices(AppServer server, Path dir) throws IOException {
        this.server = server;
        Path file = dir.resolve("webprofiles.properties");
        if (Files.exists(file)) {
            try (java.io.Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                profiles.load(r);
            }
        }
    }

    /**
     * The signed-on certificate that the request's CTX stream carries (found by its bytes: the
     * strings before it are left out of the stream when null).
     */
    String certificate(Purchase p) throws Exception {
        ReadStream ctx = p.stream("CTX");
        String data = hex(ctx.getBin(ctx.getAvailable()));
        for (String cert : signedOn.keySet()) {
            if (data.contains("10" + cert))
                return cert;
        }
        throw new IllegalStateException("not signed on");
    }

    void getCertificate(Fields in, Fields out) throws Exception {
        Purchase p = new Purchase(in);
        ReadStream req = p.stream("CertReq");
        String user = req.getString(), pwd = req.getString();
        req.getString();              // client name
        req.getBin();                 // connect blob
        req.getString();              // tools release
        req.getString();              // web server
        boolean logout = req.getBoolean();
        String switchedFrom = null;
        if (req.getBoolean()) {       // switching user: the session goes to the switch fields' user
            user = req.getString();
            pwd = req.getString();
            switchedFrom = certificate(p);
        }
        if (logout) {               // the reply gives back the certificate signed off
            String cert = certificate(p);
            signedOn.remove(cert);
            WriteStream s = p.replyStream("Cert");
            s.putBin(HexFormat.of().parseHex(cert));
            s.commitToParent();
            p.reply(out, ND.NET_OK);
            return;
        }
        if (!server.checkUser(user, pwd)) {
            WriteFrame msg = p.replyFrame("SMM.Catalog");
            WriteStream s = new WriteStream(msg, null, 128);
            s.putInt(0);              // data type
            s.putInt(0);              // data size
            s.putInt(1);              // message number
            s.putString("Your User ID and/or Password are invalid.");
            s.commitToParent();
            msg.commitToParent();
            p.reply(out, ND.NET_URCODE_TERMINATED);
            throw new AppServer.Failed(ND.NET_URCODE_TERMINATED);
        }
        if (switchedFrom != null)
            signedOn.remove(switchedFrom);
        byte[] cert = new byte[16];
        random.nextBytes(cert);
        signedOn.put(hex(cert), user);
        // a stream committed later comes first in the reply: the certificate is read first
        p.replyStream("PcmGlobals").commitToParent();
        p.replyStream("PcmObjects").commitToParent();
        WriteStream s = p.replyStream("LangCd");
        s.putString("ENG");
        s.commitToParent();
        s = p.replyStream("CTX");
        s.putString(user);
        s.putString("ENG");
        s.putString(pwd);
        String pwdState = server.getPasswordState(user);
        s.putBoolean(pwdState.equals("expired"));                               // password expired
        s.putInt(pwdState.equals("expired") ? 0 : Integer.parseInt(pwdState));  // password days left
        s.putString("");              // result document
        s.putBin(cert);
        s.putString(now("yyyy-MM-dd-HH.mm.ss.SSS") + "000");
        for (int i = 0; i < 4; i++)
            s.putInt(0);              // SQL, PeopleCode, PPR, PIA trace
        s.putInt(server.getTimeOut(user));
        s.putString(authToken(user));
        s.putInt(0);                  // user preferences
        s.putInt(0);                  // permissions
        s.putBoolean(false);          // tools administrator
        s.putBoolean(false);          // portal administrator
        s.putInt(0);                  // roles
        s.putBoolean(false);          // switching user
        s.putInt(0);                  // options
        s.putString(hex(cert));       // unique stream id
        s.putBoolean(true);           // can switch user
        s.commitToParent();
        s = p.replyStream("Cert");
        s.putBin(cert);
        s.commitToParent();
        p.reply(out, ND.NET_OK);
    }

    void getTimeOut(Fields in, Fields out) throws Exception {
        Purchase p = new Purchase(in);
        certificate(p);
        WriteStream s = p.replyStream("GetTimeOutRep");
        s.putInt(server.getTimeOut(p.stream("GetTimeOutReq").getString()));
        s.commitToParent();
        p.reply(out, ND.NET_OK);
    }

    /**
     * StmChgPswd: the new password (request stream "StmChPswd") replaces the signed-on user's; the
     * current password again is rejected with return code 23.
     */
    void changePassword(Fields in, Fields out) throws Exception {
        Purchase p = new Purchase(in);
        String user = signedOn.get(certificate(p));
        String pwd = p.stream("StmChPswd").getString();
        if (server.checkUser(user, pwd)) {
            p.reply(out, 23);
            return;
        }
        server.setPassword(user, pwd);
        p.reply(out, ND.NET_OK);
    }

    /** The config_prop record: the fields of the first site's WEBPROFILENAME. */
    void getWebProfile(Fields in, Fields out) throws Exception {
        Purchase p = new Purchase(in);
        certificate(p);
        ReadStream req = p.stream("GetWebProfileReq");
        req.getInt();                 // sites
        req.getString();              // site name
        String profile = "";
        for (int i = req.getInt(); i > 0; i--) {
            String name = req.getString(), value = req.getString();
            if (name.equals("WEBPROFILENAME"))
                profile = value;
        }
        WriteStream s = p.replyStream("config_prop");
        String prefix = profile + ".";
        int n = 0;
        for (String key : profiles.stringPropertyNames())
            n += key.startsWith(prefix) ? 1 : 0;
        s.putInt(n);
        if (n > 0) {
            s.putString("PSWEBPROFILE");
            for (String key : profiles.stringPropertyNames()) {
                if (key.startsWith(prefix)) {
                    s.putString(key.substring(prefix.length()));
                    s.putString(profiles.getProperty(key));
                }
            }
            s.putInt(0);
        }
        s.commitToParent();
        p.reply(out, ND.NET_OK);
    }

    /**
     * PS_TOKEN: base64 of a frame with an "hdr" stream (kind, uncompressed length) and a "data"
     * stream (the deflated user, language, issuer and GMT issue time after a 20-byte header).
     */
    static String authToken(String user) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        PSDataOutputStream d = new PSDataOutputStream(raw);
        d.write(new byte[0x14]);
        d.writeUCS2(user);
        d.writeUCS2("ENG");
        d.writeUCS2("appserver");
        d.writeUCS2(now("yyyy-MM-dd-HH.mm.ss.SSS") + "000");
        d.flush();
        byte[] data = raw.toByteArray();
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        byte[] buf = new byte[data.length + 64];
        int len = deflater.deflate(buf);
        deflater.end();
        SendBuf token = new SendBuf(256);
        WriteStream s = new WriteStream(token, "data", len + 16);
        s.putInt(len);
        for (int i = 0; i < len; i++)
            s.putByte(buf[i]);
        s.commitToParent();
        s = new WriteStream(token, "hdr", 64);     // committed last, so it comes first
        s.putString("PS_TOKEN");
        s.putInt(data.length);
        s.putString("");
        s.commitToParent();
        token.commit();
        return Base64.getEncoder().encodeToString(token.getBuf());
    }

    private static String now(String format) {
        SimpleDateFormat f = new SimpleDateFormat(format);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date());
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
