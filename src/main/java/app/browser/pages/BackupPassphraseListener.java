/*
 * Carries one clicked backup entry and its row context across the passphrase prompt. On submit, it
 * passes them with the typed passphrase to BackupNavigator.openWithPassphrase, which stores the
 * passphrase and reopens the entry.
 */
package app.browser.pages;

import app.model.CloudFolderInfo;
import app.model.FileEntry;
import app.toast.ItemActions;
import app.toast.PasscodeBaseActivity;

import app.browser.adapter.FileRowHolder;

public final class BackupPassphraseListener implements PasscodeBaseActivity.PassphraseListener {
    private final BackupBrowserPage.BackupNavigator navigator;
    private final CloudFolderInfo cloudFolderInfo;
    private final FileEntry entry;
    private final FileRowHolder holder;
    private final int position;

    public BackupPassphraseListener(BackupBrowserPage.BackupNavigator navigator, CloudFolderInfo cloudFolderInfo, FileEntry entry, FileRowHolder holder, int position) {
        this.navigator = navigator;
        this.cloudFolderInfo = cloudFolderInfo;
        this.entry = entry;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onCancel() {
        // Nothing is stored on cancel, so the next click on the same protected entry prompts
        // again.
        ItemActions.doNothing(this);
    }

    @Override
    public final void onSubmit(String passphrase) {
        // Hands the passphrase back so the navigator can store it and reopen the same item.
        this.navigator.openWithPassphrase(this.cloudFolderInfo, this.entry, this.holder, this.position, passphrase);
    }
}
