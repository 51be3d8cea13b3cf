package com.melterio.login;

import logging.FileLogger;

/**
 * Back on LoginActivity while no login step is shown: the upgrade, the passcode hand-over, the
 * fast path or the welcome screen is running. Back is not handed on then, so it cannot interrupt
 * the flow; Home still leaves the app.
 */
public final class LoginBackHandler
{
    public static final String TAG = LoginBackHandler.class.getSimpleName();

    public static void handleBack()
    {
        FileLogger.log(TAG, "back ignored while no login step is shown");
    }
}
