/*
 * X509TrustManager that wraps the platform one and adds pin checks for server chains.
 * checkServerTrusted first accepts a chain if any certificate's public-key digest equals an
 * accepted pin or an active shipped pin. While shipped pins are active, no other chain passes;
 * otherwise the platform check decides. Each rejection raised here carries describe's JSON with
 * the leaf key's SHA-256 pin, so that text can be stored and later read back through
 * PinningConfig.acceptedPins. Client checks and accepted issuers are passed to the platform
 * unchanged.
 */
package pinning;

import android.util.Base64;
import android.util.Pair;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the platform trust manager. A server whose certificate key matches an accepted or an
 * active shipped pin is trusted; while shipped pins are active nothing else is. Otherwise the
 * platform decides. Every rejection carries the server certificate's pins in its message, in the
 * form PinningConfig.loadFromPrefs takes back.
 */
public class PinningTrustManager implements X509TrustManager {

    private static final String DIGEST = "SHA-256";

    private final X509TrustManager platform;

    public PinningTrustManager(X509TrustManager platform) {
        this.platform = platform;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platform.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Any certificate in the chain can match, not only the leaf. Accepted pins are tried
        // before shipped ones.
        if (matches(chain, acceptedPins())
                || (PinningConfig.shippedPinsActive() && matches(chain, PinningConfig.pins))) {
            return;
        }
        // While shipped pins are active, a chain that matches none of them is refused without
        // asking the platform.
        if (PinningConfig.shippedPinsActive()) {
            throw new CertificateException(describe(chain));
        }
        try {
            platform.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            // The platform's exception is kept as the cause, and the message is replaced with the
            // pin JSON.
            throw new CertificateException(describe(chain), e);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return platform.getAcceptedIssuers();
    }

    private static Pair<String, byte[]>[] acceptedPins() {
        String accepted = PinningConfig.acceptedPins;
        if (accepted == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(accepted);
            // Each element must hold "digest" and "key" strings. If one is missing, a
            // JSONException is thrown and none of the accepted pins are used.
            Pair<String, byte[]>[] result = new Pair[array.length()];
            for (int i = 0; i < result.length; i++) {
                JSONObject pin = array.getJSONObject(i);
                result[i] = new Pair<>(pin.getString("digest"), Base64.decode(pin.getString("key"), Base64.DEFAULT));
            }
            return result;
        } catch (JSONException e) {
            // Text that holds no pins trusts nothing.
            return null;
        }
    }

    private static boolean matches(X509Certificate[] chain, Pair<String, byte[]>[] pins) throws CertificateException {
        if (pins == null || chain == null) {
            return false;
        }
        for (X509Certificate certificate : chain) {
            for (Pair<String, byte[]> pin : pins) {
                // MessageDigest.isEqual compares the full arrays, so a digest of a different
                // length never matches. A pin naming an unknown algorithm makes digest throw,
                // which ends the whole check.
                if (MessageDigest.isEqual(pin.second, digest(pin.first, certificate))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static byte[] digest(String algorithm, X509Certificate certificate) throws CertificateException {
        try {
            return MessageDigest.getInstance(algorithm).digest(certificate.getPublicKey().getEncoded());
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
    }

    /**
     * The server certificate's pin, as a JSON array of {"digest", "key"} objects like the
     * "pin-set" of trustedPublicKeys.json.
     */
    private static String describe(X509Certificate[] chain) throws CertificateException {
        JSONArray array = new JSONArray();
        try {
            // Only the first certificate, taken as the server's own, is described; an empty or
            // null chain gives "[]".
            if (chain != null && chain.length > 0) {
                array.put(new JSONObject()
                        .put("digest", DIGEST)
                        .put("key", Base64.encodeToString(digest(DIGEST, chain[0]), Base64.NO_WRAP)));
            }
        } catch (JSONException e) {
            throw new CertificateException(e);
        }
        return array.toString();
    }
}
