/*
 * Finds survey nodes over HTTPS on the current WiFi subnet. scan works out the subnet from the
 * DHCP info and runs probe for each host address on a 48-thread pool, collecting answers in a
 * synchronized list. probe calls the health endpoint through SURVEY_CERT_ONLY, which checks the
 * leaf certificate's CN instead of the dialled address, then builds a Node from the JSON reply.
 * Every failure inside probe becomes null, so callers see only nodes or nothing.
 */
package net.selretor.survey;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class NodeScanner {

    public static final String SURVEY_HOST = "hub.fieldnodes.example";

    /** Accepts the connection only if the leaf certificate's CN is the survey host, whatever address was dialled. */
    public static final HostnameVerifier SURVEY_CERT_ONLY = (hostname, session) -> {
        try {
            Certificate[] chain = session.getPeerCertificates();
            // Only the leaf certificate, the first chain entry, is checked; an empty chain or a
            // non-X.509 leaf is refused.
            if (chain.length == 0 || !(chain[0] instanceof X509Certificate)) {
                return false;
            }
            return cnOf((X509Certificate) chain[0]).equalsIgnoreCase(SURVEY_HOST);
        } catch (Exception e) {
            return false;
        }
    };

    public static String cnOf(X509Certificate cert) {
        // Returns the value of the first CN attribute found; with none it returns an empty string,
        // which never equals SURVEY_HOST.
        for (String part : cert.getSubjectX500Principal().getName().split(",")) {
            String p = part.trim();
            if (p.toUpperCase().startsWith("CN=")) {
                return p.substring(3);
            }
        }
        return "";
    }

    /** One node, or null. A host counts only if its certificate passes SURVEY_CERT_ONLY and it
     *  answers /api/health with ok=true. */
    public static Node probe(String ip, int timeoutMs) {
        try {
            HttpsURLConnection c = (HttpsURLConnection)
                    new URL("https://" + ip + "/api/health").openConnection();
            c.setHostnameVerifier(SURVEY_CERT_ONLY);
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setRequestProperty("Accept", "application/json");
            // A non-200 status returns null before any body is read.
            if (c.getResponseCode() != 200) {
                c.disconnect();
                return null;
            }
            StringBuilder body = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()))) {
                String line;
                while ((line = r.readLine()) != null) {
                    body.append(line);
                }
            }
            JSONObject h = new JSONObject(body.toString());
            // optBoolean yields false when "ok" is missing or not a boolean, so such replies are
            // not counted as nodes.
            if (!h.optBoolean("ok")) {
                return null;
            }
            // A missing node_mode becomes "?", which label() then shows as a hub.
            return new Node(ip, h.optString("node_mode", "?"), h.optString("hostname", ""));
        } catch (Exception e) {
            return null;   // unreachable, wrong host, cert refused — all just "not a node"
        }
    }

    /** Sweep the current subnet (at most a /24) for hosts answering the survey health check, in parallel. */
    public static List<Node> scan(Context context) {
        List<Node> found = Collections.synchronizedList(new ArrayList<>());
        WifiManager wifi = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) {
            return found;
        }
        DhcpInfo dhcp = wifi.getDhcpInfo();
        if (dhcp == null || dhcp.ipAddress == 0) {
            return found;
        }
        int mine = Integer.reverseBytes(dhcp.ipAddress);
        int mask = Integer.reverseBytes(dhcp.netmask);
        // For example, a /16 netmask (16 set bits) is narrowed to a /24, so at most 254 addresses
        // are probed.
        if (Integer.bitCount(mask) < 24) {
            mask = 0xFFFFFF00;   // never sweep more than a /24
        }
        int network = mine & mask;
        // With mask 0xFFFFFF00, hosts is 255, so the loop tries offsets 1 to 254, leaving out the
        // network and broadcast addresses.
        int hosts = ~mask;

        ExecutorService pool = Executors.newFixedThreadPool(48);
        for (int i = 1; i < hosts; i++) {
            int host = network + i;
            if (host == mine) {
                continue;
            }
            final String ip = ((host >> 24) & 0xff) + "." + ((host >> 16) & 0xff) + "."
                    + ((host >> 8) & 0xff) + "." + (host & 0xff);
            pool.submit(() -> {
                Node node = probe(ip, 700);
                if (node != null) {
                    found.add(node);
                }
            });
        }
        pool.shutdown();
        try {
            // Returns once every probe ends or after 20 seconds, whichever is first.
            pool.awaitTermination(20, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            // best effort — return whatever answered
        }
        return found;
    }

    public static class Node {
        public final String ip;
        public final String mode;
        public final String hostname;

        Node(String ip, String mode, String hostname) {
            this.ip = ip;
            this.mode = mode;
            this.hostname = hostname;
        }

        /**
         * Any mode other than "field", including "?", is labelled as a hub.
         */
        public String label() {
            return ("field".equals(mode) ? "Local survey node" : "Hub") + " at " + ip;
        }
    }
}
