// Stand-in for the device's start-up under Robolectric: a device has its AndroidKeyStore before any
// app starts, so this runner installs the stand-in provider (JVM-wide, once) before Robolectric
// creates the application, whose PreferencesManager needs it.
package com.torlevo.stubs;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

public class TorleVoTestRunner extends RobolectricTestRunner {

    public TorleVoTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        AndroidKeyStoreProvider.install();
    }
}
