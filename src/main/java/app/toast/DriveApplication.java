/*
 * Runs once at process start to set up global state before any activity appears. It points the
 * storage areas at the app's cache and files directories, opens the log and installs pinning-aware
 * TLS defaults for HttpsURLConnection. It then loads the folder, offline, upload and thumbnail
 * caches and restores API credentials and settings from Preferences. Finally it applies the night
 * mode, loads an optional bundled pin set into PinningConfig and registers memory callbacks that
 * drop the byte cache or start the passcode timer. Any failure here throws RuntimeException and
 * stops startup.
 */
package app.toast;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.RestrictionsManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Pair;

import app.download.ApiClient;
import app.filecache.ByteCache;
import app.filecache.FolderCache;
import app.filecache.ThumbnailCache;
import app.offline.OfflineCache;
import app.offline.UploadQueue;

import androidx.appcompat.app.AppCompatDelegate;

import logging.FileLogger;

import pinning.PinningConfig;
import pinning.PinningHostnameVerifier;
import pinning.PinningTrustManager;

import app.util.AppUtils;

import storage.Preferences;
import storage.StorageArea;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DriveApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// Directories are set first, ahead of the log and cache loads below.
		StorageArea.cache.directory = getCacheDir().getPath();
		StorageArea.files.directory = getFilesDir().getPath();

		FileLogger.openLogFile();
		FileLogger.log(PasscodeBaseActivity.class.getSimpleName(), "onCreate");

		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the system default trust store.
			factory.init((KeyStore) null);
			TrustManager[] trustManagers = factory.getTrustManagers();
			// Each X509 manager is replaced in place by a PinningTrustManager wrapped around it;
			// other managers stay unchanged.
			for (int a = 0; a < trustManagers.length; ++a) {
				if (trustManagers[a] instanceof X509TrustManager) {
					trustManagers[a] = new PinningTrustManager((X509TrustManager) trustManagers[a]);
				}
			}
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trustManagers, new SecureRandom());
			// Defaults set here apply to every HttpsURLConnection opened afterwards in the
			// process.
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		}
		catch(Exception exc) {
			throw new RuntimeException(exc);
		}
		HttpsURLConnection.setDefaultHostnameVerifier(new PinningHostnameVerifier());

		FolderCache.loadFromStorage();
		OfflineCache.load(this);
		UploadQueue.restoreQueue();
		ThumbnailCache.loadIndex();

		Preferences preferences = Preferences.instance;
		preferences.load();

		// Each credential is null when it is absent from preferences.
		ApiClient.storedDeviceUid = preferences.getString("---___", null);
		ApiClient.storedSharedSecret = preferences.getString("----__", null);
		ApiClient.storedHost = preferences.getString("-----_", null);

		AppUtils.timeOffset = preferences.getInt("____________________________", 0);

		// The managed passcode length is copied only when no value is stored yet: 6 is stored as
		// 6, 20 is capped at 12, and 4 or less stores nothing.
		if (!preferences.contains("___________________________-")) {
			RestrictionsManager restrictionsManager =
									(RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);
			Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();
			int passcodeLength = appRestrictions.getInt("passcodeLength", 4);
			if (passcodeLength > 4) {
				int valueToSave = Math.min(passcodeLength, 12);
				preferences.edit().putInt("___________________________-", valueToSave).apply();
			}
		}

		// Runs before the bundled pins below are assigned to PinningConfig.
		PinningConfig.loadAccepted(preferences, ApiClient.storedHost);

		// Without a stored theme, API 28 and later follow the system and earlier versions use
		// light; any unknown name also ends up light.
		String themeName =
				preferences.getString("____________________",
						Build.VERSION.SDK_INT >= Build.VERSION_CODES.P? "system" : "light");
		switch (themeName) {
			case "dark":
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
					break;
			case "system":
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
				}
				else {
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
				}
				break;
			default:
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
				break;
		}

		boolean possiblyTrustedCertificates;
		try {
			// Listing the asset root makes the pin file optional; without it the whole block below
			// is skipped.
			possiblyTrustedCertificates = Arrays.asList(getAssets().list("")).contains("trustedPublicKeys.json");
		}
		catch(IOException exc) {
			throw new RuntimeException(exc);
		}
		if (possiblyTrustedCertificates) {
			JSONObject jsonObject;
			try (InputStream inputStream = getAssets().open("trustedPublicKeys.json")) {
				// available() only sizes the builder; the loop reads until read returns -1.
				StringBuilder stringBuilder = new StringBuilder(inputStream.available());
				byte[] buffer = new byte[1024];
				int num;
				while ((num = inputStream.read(buffer)) > -1) {
					stringBuilder.append(new String(buffer, 0, num));
				}
				jsonObject = new JSONObject(stringBuilder.toString());
			}
			catch(IOException | JSONException exc) {
				throw new RuntimeException(exc);
			}
			try {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				// The date is parsed in the default locale and time zone, giving local midnight in
				// milliseconds.
				long expires = dateFormat.parse(jsonObject.getString("expiration")).getTime();
				JSONArray pinSet = jsonObject.getJSONArray("pin-set");
				// Each pin pairs its digest name with the Base64-decoded key bytes.
				Pair<String, byte[]>[] pinArray = new Pair[pinSet.length()];
				for (int a = 0; a < pinSet.length(); ++a) {
					JSONObject object = pinSet.getJSONObject(a);
					pinArray[a] = new Pair<>(object.getString("digest"), Base64.decode(object.getString("key"), Base64.DEFAULT));
				}
				// PinningConfig changes only after every entry has parsed; any error throws before
				// this point.
				PinningConfig.expiration = expires;
				PinningConfig.pins = pinArray;
			}
			catch(ParseException | JSONException exc) {
				throw new RuntimeException(exc);
			}
		}

		registerComponentCallbacks(new ComponentCallbacks2() {
			@Override
			public void onConfigurationChanged(Configuration newConfig) {
			}

			@Override
			public void onLowMemory() {
				// Low memory drops every in-memory byte cache entry.
				ByteCache.lruOrder.clear();
				ByteCache.entries.clear();
			}

			@Override
			public void onTrimMemory(int level) {
				// At UI_HIDDEN or a more severe level, a timer starts only while
				// passcodeTimerActive is set; the timer clears that flag after its full run unless
				// onStart stops it first.
				if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
					if (PasscodeBaseActivity.passcodeTimerActive) {
						// Set before the thread starts so its first check does not end it at once.
						PasscodeBaseActivity.passcodeTimerRunning = true;
						FileLogger.log(PasscodeBaseActivity.TAG, "passcode timer starts");
						Thread thread = new Thread(PasscodeBaseActivity::runPasscodeTimer);
						thread.start();
					}
				}
			}
		});
	}
}
