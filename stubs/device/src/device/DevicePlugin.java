/*
 * Device stand-in (not part of the app): before Robolectric creates the application, supplies what a phone has and
 * Robolectric lacks: the AndroidKeyStore provider, and the (empty) managed-configuration bundle that
 * RestrictionsManager.getApplicationRestrictions() returns on a device where no restrictions are set.
 * It also readies the JVM's own TLS (which the stand-in portal, a server beside the phone, speaks) while the phone's
 * TLS provider (Conscrypt, which Robolectric puts first) is set aside: the JVM's TLS tables read the curves with
 * whichever provider comes first, and Conscrypt knows fewer of them.
 */
package device;

import android.os.Bundle;
import java.security.Provider;
import java.security.Security;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowRestrictionsManager;
import org.robolectric.util.ReflectionHelpers;

public final class DevicePlugin implements TestEnvironmentLifecyclePlugin {

  @Override
  public void onSetupApplicationState() {
    if (Security.getProvider("AndroidKeyStore") == null) {
      Security.addProvider(new AndroidKeyStoreProvider());
    }
    Provider conscrypt = Security.getProvider("Conscrypt");
    if (conscrypt != null) {
      Security.removeProvider("Conscrypt");
    }
    try {
      Class.forName("sun.security.ssl.SSLSessionImpl", true, ClassLoader.getSystemClassLoader());
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    } finally {
      if (conscrypt != null) {
        Security.insertProviderAt(conscrypt, 1);
      }
    }
    ReflectionHelpers.setStaticField(ShadowRestrictionsManager.class, "applicationRestrictions", new Bundle());
  }
}
