/*
 * Application class for the app; inherits all of DriveApplication's behaviour unchanged.
 */
package com.melterio.core.application;

import app.toast.DriveApplication;

public class MelterioApplication extends DriveApplication {
}
