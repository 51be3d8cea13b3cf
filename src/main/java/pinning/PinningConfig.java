package pinning;

import android.content.SharedPreferences;
import android.util.Pair;

/**
 * What the portal's TLS checks trust beyond the platform: the host the user accepted for a
 * certificate naming another host, the key pins the user accepted for an untrusted certificate,
 * and the pins shipped in trustedPublicKeys.json.
 */
public final class PinningConfig {

    /**
     * Host accepted although its certificate names another host; PinningHostnameVerifier lets it
     * through.
     */
    public static String pinnedHost;

    /**
     * Key pins of an untrusted certificate the user accepted, in the text PinningTrustManager puts
     * in its CertificateException message.
     */
    public static String acceptedPins;

    /**
     * Shipped pins, each a digest algorithm and the digest of a public key; they apply until
     * expiration (epoch milliseconds).
     */
    public static Pair<String, byte[]>[] pins;
    public static long expiration;

    private PinningConfig() {
    }

    public static boolean isConfigured() {
        return acceptedPins != null || shippedPinsActive();
    }

    static boolean shippedPinsActive() {
        return pins != null && System.currentTimeMillis() < expiration;
    }

    /**
     * Restores what the user accepted, from the stored settings. Stored pins take precedence. The
     * fallback host is used only when none are stored and the flag is set.
     */
    public static void loadAccepted(SharedPreferences preferences, String fallbackHost) {
        String acceptedPins = preferences.getString("_________________________---", null);
        if (acceptedPins != null) {
            loadFromPrefs(acceptedPins);
        }
        else if (preferences.getBoolean("_________________", false)) {
            loadFallback(fallbackHost);
        }
    }

    /**
     * Restores the pins the user accepted earlier.
     */
    public static void loadFromPrefs(String acceptedPins) {
        PinningConfig.acceptedPins = acceptedPins;
    }

    /**
     * Restores the host the user accepted earlier.
     */
    public static void loadFallback(String host) {
        pinnedHost = host;
    }
}
