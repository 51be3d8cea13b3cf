package pinning;

import android.net.Uri;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Lets the host the user accepted (PinningConfig.pinnedHost) through, and leaves every other host
 * to the platform's verifier.
 */
public class PinningHostnameVerifier implements HostnameVerifier {

    private final HostnameVerifier platform = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public boolean verify(String hostname, SSLSession session) {
        String accepted = PinningConfig.pinnedHost;
        if (accepted != null) {
            // The stored address may hold a port or a scheme; only its host is compared.
            String host = Uri.parse(accepted.contains("://") ? accepted : "https://" + accepted).getHost();
            if (hostname.equalsIgnoreCase(host)) {
                return true;
            }
        }
        return platform.verify(hostname, session);
    }
}
