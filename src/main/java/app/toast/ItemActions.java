/*
 * Holds a no-op that accepts a passphrase listener and ignores it.
 */
package app.toast;

public final class ItemActions {

	public static void doNothing(final PasscodeBaseActivity.PassphraseListener listener) {
	}
}
