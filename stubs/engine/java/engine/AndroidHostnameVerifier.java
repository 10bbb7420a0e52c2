// Stand-in for Android's default hostname verifier, which the host JVM lacks (the host's default
// refuses every name): the host must be one of the DNS names or IP addresses that the server's
// certificate names, a leading "*." matching one label. register() makes it the default.
package engine;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class AndroidHostnameVerifier implements HostnameVerifier {
    public static void register() {
        HttpsURLConnection.setDefaultHostnameVerifier(new AndroidHostnameVerifier());
    }

    @Override
    public boolean verify(String host, SSLSession session) {
        try {
            Collection<List<?>> names = ((X509Certificate) session.getPeerCertificates()[0]).getSubjectAlternativeNames();
            for (List<?> name : names != null ? names : List.<List<?>>of()) {
                int type = (Integer) name.get(0);
                String value = ((String) name.get(1)).toLowerCase();
                String h = host.toLowerCase();
                if ((type == 2 || type == 7) && (value.equals(h)
                        || value.startsWith("*.") && h.endsWith(value.substring(1)) && h.indexOf('.') == h.length() - value.length() + 1)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // no certificate or no names: not verified
        }
        return false;
    }
}
