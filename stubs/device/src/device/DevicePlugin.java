/*
 * Device stand-in (not part of the app): before Robolectric creates the application, supplies what a phone has and
 * Robolectric lacks: the AndroidKeyStore provider, and the (empty) managed-configuration bundle that
 * RestrictionsManager.getApplicationRestrictions() returns on a device where no restrictions are set.
 */
package device;

import android.os.Bundle;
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
    ReflectionHelpers.setStaticField(ShadowRestrictionsManager.class, "applicationRestrictions", new Bundle());
  }
}
