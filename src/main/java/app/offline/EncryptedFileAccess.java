/*
 * Serves one offline file entry as a CacheProvider whose data sits in StorageArea.files under a
 * key alias taken from OfflineCache. initKeys must run first, as it sets keyAlias and cipher, and
 * the length, existence and stream methods all use them. Written data passes through the cipher,
 * while openInputStream returns the stored bytes as they are.
 */
package app.offline;

import app.download.CacheProvider;
import app.model.FileEntry;
import app.util.AppUtils;

import it.fastcloud.drive.R;

import storage.StorageArea;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;

public class EncryptedFileAccess extends CacheProvider {
	public final FileEntry entry;
	public String keyAlias;
	public Cipher cipher;

	public EncryptedFileAccess(FileEntry entry) {
		this.entry = entry;
	}

	@Override
	public int getStatus() {
		// Always reports the same string resource id, whatever state the stored file is in.
		return R.string.error;
	}

	@Override
	public void initKeys() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
			KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
			UnrecoverableEntryException, CertificateException, NoSuchPaddingException {
		// Looks up the offline record by the entry's href, so the entry must already be in
		// OfflineCache.entries.
		keyAlias = OfflineCache.entries.get(entry.href).storageKey;
		cipher = AppUtils.getDecryptCipher();
	}

	@Override
	public OutputStream openOutputStream(File file) throws FileNotFoundException {
		return new CipherOutputStream(super.openOutputStream(file), cipher);
	}

	@Override
	public int getContentLength() {
		return StorageArea.files.length(keyAlias);
	}

	@Override
	public InputStream openInputStream() throws FileNotFoundException {
		return StorageArea.files.openInput(keyAlias);
	}

	@Override
	public boolean isVerified() {
		return StorageArea.files.exists(keyAlias);
	}
}
