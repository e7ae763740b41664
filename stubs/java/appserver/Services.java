/*
 * Part of the stand-in for the application server (see AppServer).
 */
package appserver;

import java.util.regex.Pattern;

/**
 * The services of the stand-in, registered by name. To add one: a method here (Fields in,
 * Fields out), a register line, and its definition line in stubs/appserver/services.txt.
 */
final class Services {

    static void register(AppServer server, java.nio.file.Path dir) throws java.io.IOException {
        server.register(".GETALL", (in, out) -> getAll(server, in, out));
        server.register("TOUPPER", Services::toUpper);
        SignonServices signon = new SignonServices(server, dir);
        server.register("GetCertificate", signon::getCertificate);
        server.register("StmGetTimeOut", signon::getTimeOut);
        server.register("GetWebProfile", signon::getWebProfile);
        PageServices pages = new PageServices(dir.resolve("managers.txt"));
        server.register("ICPanel", pages::icPanel);
        server.register("ICScript", pages::icPanel);
        server.register("StmChgPswd", signon::changePassword);
        ComponentServices component = new ComponentServices(signon, dir.resolve("component.txt"));
        ReportServices reports = new ReportServices(signon, component, dir.resolve("access.txt"));
        server.register("McfChkAttAuth", reports::attachment);
        server.register("PsmChkRptAuth", reports::report);
        server.register("PsmGetBOEInfo", reports::boe);
        server.register("PsmChkUserRole", reports::role);
        server.register("PSSession", component::session);
        server.register("PSBusComp", component::busComp);
        PpmMonServices ppm = new PpmMonServices(server, dir);
        server.register("PpmMonSvc", ppm::call);
        server.register("KeyStore", ppm::keyStore);
        server.register("FileAttach", new FileAttachServices()::call);
    }

    /** The repository: every definition whose key the PATTERN matches from its start. */
    static void getAll(AppServer server, Fields in, Fields out) {
        Pattern pattern = Pattern.compile(in.getString("PATTERN"));
        for (String key : server.definitions.keySet()) {
            if (pattern.matcher(key).lookingAt())
                out.add("REPVALUE", server.definitions.get(key));
        }
    }

    /** Echoes TEXT upper-cased in RESULT. */
    static void toUpper(Fields in, Fields out) {
        out.add("RESULT", in.getString("TEXT").toUpperCase());
    }
}
