/*
 * Two storage areas, cache and files, each resolving relative paths against its own directory
 * field. write encrypts bytes with AppUtils.getEncryptCipher into a temp file inside the area and
 * renames it onto the target. read loads a whole file and decrypts it with AppUtils.aesCrypt.
 * openWrite and openAppend return encrypting streams that the caller closes, while openInput
 * returns the bytes as stored. write and read are synchronized on the enum constant, so they never
 * overlap within one area.
 */
package storage;

import app.util.AppUtils;
import logging.FileLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;

public enum StorageArea {
    cache, files;

    public static final String tag = StorageArea.class.getSimpleName();
    public String directory;

    public boolean exists(String path) {
        return new File(directory, path).exists();
    }

    public int length(String path) {
        // File.length gives 0 for a missing file, and the long result is narrowed to int.
        return (int) new File(directory, path).length();
    }

    // Doesn't return directories recursively
    public File[] list(String path) {
        var f = new File(directory, path);
        // A missing path or a plain file yields an empty array instead of null.
        if (!f.exists() || !f.isDirectory()) return new File[0];
        return f.listFiles();
    }

    public boolean delete(String path) {
        // Accepts either a path relative to directory or a full path that already contains it. The
        // recursive call below passes child paths from getPath, which already contain directory
        // and take the first branch.
        var f = path.contains(directory) ? new File(path) : new File(directory, path);
        if (!f.isDirectory()) {
            return f.delete();
        } else {
            // Children are deleted first because File.delete fails on a non-empty directory; only
            // the result for the top-level entry is returned.
            var children = f.listFiles();
            for (var c : children) {
                delete(c.getPath());
            }
            return f.delete();
        }
    }

    // Encrypts into a temp file first, then moves it to the target path
    public synchronized void write(String path, byte[] data) {
        var temp = createTempFile();
        try (var bin = new ByteArrayInputStream(data);
             var bout = new CipherOutputStream(
                     new FileOutputStream(temp, false),
                     AppUtils.getEncryptCipher())) {

            var buffer = new byte[16384];
            while (true) {
                var count = bin.read(buffer);
                // ByteArrayInputStream returns -1 once drained, which ends the copy; empty data
                // writes no bytes before the cipher stream closes.
                if (count <= 0) break;
                bout.write(buffer, 0, count);
            }

            var target = new File(directory, path);
            target.getParentFile().mkdirs();
            // A failed rename is only logged, so the caller gets no error and the target keeps its
            // earlier content.
            if (!temp.renameTo(target)) {
                FileLogger.log(tag, "rename from temp file failed, " + path);
            }

        } catch (IOException | GeneralSecurityException e) {
            // Cipher setup and I/O failures surface as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public synchronized byte[] read(String path) {
        var file = new File(directory, path);
        // A missing file throws FileNotFoundException, which is wrapped in a RuntimeException like
        // any other I/O failure.
        try (var in = new FileInputStream(file)) {
            var buffer = new byte[32 * 1024];
            var out = new ByteArrayOutputStream();
            while (true) {
                int count = in.read(buffer);
                if (count <= -1) {
                    break;
                }
                out.write(buffer, 0, count);
            }
            // The whole ciphertext is buffered before decrypting, so memory use grows with file
            // size.
            return AppUtils.aesCrypt(Cipher.DECRYPT_MODE, "__", out.toByteArray());
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public OutputStream openWrite(String path) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableEntryException,
            CertificateException, NoSuchPaddingException {
        return openOutput(path, false);
    }

    public OutputStream openAppend(String path) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableEntryException,
            CertificateException, NoSuchPaddingException {
        return openOutput(path, true);
    }

    /**
     * Parent directories are created first. The caller owns the returned stream and must close it,
     * since CipherOutputStream writes the cipher's final block only on close.
     */
    public final OutputStream openOutput(String path, boolean append)
            throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableEntryException,
            CertificateException, NoSuchPaddingException {
        File file = new File(directory, path);
        file.getParentFile().mkdirs();
        return new CipherOutputStream(
                new FileOutputStream(file, append), AppUtils.getEncryptCipher());
    }

    public synchronized InputStream openInput(String path) throws FileNotFoundException {
        // Unlike read, this stream is not decrypted, so the caller receives the bytes as stored
        // and must close the stream.
        return new FileInputStream(new File(directory, path));
    }

    public File createTempFile() {
        // Temp files live in a subdirectory of this area under a random UUID name. Only the parent
        // directory is created here; the file itself appears when write opens it.
        var tempFile = new File(directory + "/_________", UUID.randomUUID().toString());
        tempFile.getParentFile().mkdirs();
        return tempFile;
    }
}
