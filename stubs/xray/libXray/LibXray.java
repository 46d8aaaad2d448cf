// Stand-in for libXray, the gomobile binding of the Xray core, which no registry here serves. It
// keeps the controllers and DNS it is given and checks a config as the core would take it, but
// moves no traffic.
package libXray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LibXray {
    public static volatile DialerController dialerController;
    public static volatile ListenerController listenerController;
    public static volatile DialerController dnsController;
    /** The DNS server as "host:port", or null once reset. */
    public static volatile String dns;
    /** The config of the last accepted runXray. */
    public static volatile JSONObject config;
    private static volatile boolean running;

    private LibXray() {
    }

    public static void touch() {
    }

    public static void registerDialerController(DialerController controller) {
        dialerController = controller;
    }

    public static void registerListenerController(ListenerController controller) {
        listenerController = controller;
    }

    public static void setDNS(DialerController controller, String server) {
        dnsController = controller;
        dns = server;
    }

    public static void resetDNS() {
        dnsController = null;
        dns = null;
    }

    /**
     * Takes {apiVersion, method, payload} and answers {success, data} or {success: false, error}.
     */
    public static String invoke(String requestJson) {
        try {
            JSONObject request = new JSONObject(requestJson);
            String method = request.getString("method");
            JSONObject payload = request.getJSONObject("payload");
            switch (method) {
                case "runXray":
                    return runXray(new JSONObject(payload.getString("xrayJson")));
                case "getXrayState":
                    return success(new JSONObject().put("running", running));
                case "stopXray":
                    running = false;
                    return success(new JSONObject());
                default:
                    return failure("unknown method: " + method);
            }
        } catch (JSONException e) {
            return failure("bad request: " + e.getMessage());
        }
    }

    private static String runXray(JSONObject xray) throws JSONException {
        JSONObject env = xray.optJSONObject("env");
        String fd = env == null ? "" : env.optString("xray.tun.fd");
        boolean tun = false;
        JSONArray inbounds = xray.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            tun |= "tun".equals(inbounds.getJSONObject(i).optString("protocol"));
        }
        JSONArray outbounds = xray.optJSONArray("outbounds");
        if (!tun || fd.isEmpty()) {
            return failure("no tun inbound with env xray.tun.fd");
        }
        if (outbounds == null || outbounds.length() == 0) {
            return failure("no outbound");
        }
        config = xray;
        running = true;
        return success(new JSONObject());
    }

    private static String success(JSONObject data) throws JSONException {
        return new JSONObject().put("success", true).put("data", data).toString();
    }

    private static String failure(String error) {
        try {
            return new JSONObject().put("success", false).put("error", error).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
