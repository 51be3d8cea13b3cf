/*
 * Implements Android's SharedPreferences as a single enum instance that keeps every value as a
 * string in an in-memory map, persisted as an encrypted JSON object through StorageArea.files.
 * load fills the map from that file, and each getter parses the stored string on every call. Edits
 * collect in an Editor and reach the map and the file only on apply, which queues the file work on
 * MainThread.low. Change listeners, getAll and commit throw instead of working.
 */
package storage;

import android.content.SharedPreferences;

import app.task.MainThread;
import logging.FileLogger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public enum Preferences implements SharedPreferences {
	instance;

	public static final String tag = Preferences.class.getSimpleName();

	/**
	 * Shared by the getters and Editor.apply, which all hold the same lock on instance while
	 * touching it.
	 */
	public final Map<String, String> values = new HashMap<>();

	/**
	 * Merges the saved entries into values without clearing it first. When the file is absent
	 * nothing changes, and a read or parse failure is logged and rethrown as a RuntimeException.
	 */
	public void load() {
		if (StorageArea.files.exists("______")) {
			try {
				var text = new String(StorageArea.files.read("______"));
				var json = new JSONObject(text);
				var keys = json.keys();
				while (keys.hasNext()) {
					var key = keys.next();
					values.put(key, json.getString(key));
				}
			} catch (Exception e) {
				FileLogger.log(tag, "Failed to load prefs");
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public synchronized Map<String, ?> getAll() {
		throw new RuntimeException("action not supported");
	}

	@Override
	public synchronized String getString(String key, String defValue) {
		String value = values.get(key);
		return value == null ? defValue : value;
	}

	@Override
	public synchronized Set<String> getStringSet(String key, Set<String> defValues) {
		String value = values.get(key);
		// Sets are stored newline-joined with a trailing newline, for example {a, b} as "a\nb\n".
		// split drops the trailing empty piece, which gives back {a, b}.
		return value != null ? new HashSet<>(Arrays.asList(value.split("\n"))) : defValues;
	}

	@Override
	public synchronized int getInt(String key, int defValue) {
		String value = values.get(key);
		// A stored value that is not a valid int throws NumberFormatException rather than falling
		// back to defValue; the long, float and boolean getters parse the same way.
		return value != null ? Integer.parseInt(value) : defValue;
	}

	@Override
	public synchronized long getLong(String key, long defValue) {
		String value = values.get(key);
		return value != null ? Long.parseLong(value) : defValue;
	}

	@Override
	public synchronized float getFloat(String key, float defValue) {
		String value = values.get(key);
		return value != null ? Float.parseFloat(value) : defValue;
	}

	@Override
	public synchronized boolean getBoolean(String key, boolean defValue) {
		String value = values.get(key);
		return value != null ? Boolean.parseBoolean(value) : defValue;
	}

	@Override
	public synchronized boolean contains(String key) {
		return values.containsKey(key);
	}

	@Override
	public SharedPreferences.Editor edit() {
		// Each call returns a fresh Editor whose changes stay private until apply.
		return new Editor();
	}

	@Override
	public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		throw new RuntimeException("action not supported");
	}

	@Override
	public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		throw new RuntimeException("action not supported");
	}

	public class Editor implements SharedPreferences.Editor {

		/**
		 * Maps keys to their new string values; a null value marks the key for removal at apply.
		 */
		public final Map<String, String> pending = new HashMap<>();
		public boolean cleared = false;

		@Override
		public SharedPreferences.Editor clear() {
			// Clearing also drops edits made earlier on this editor, while puts made after it
			// still apply on top of the emptied map.
			cleared = true;
			pending.clear();
			return this;
		}

		@Override
		public SharedPreferences.Editor putString(String key, String value) {
			pending.put(key, value);
			return this;
		}

		@Override
		public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
			// A null or empty set is treated the same as remove(key).
			if (values == null || values.isEmpty()) {
				pending.put(key, null);
			} else {
				StringBuilder stringBuilder = new StringBuilder();
				for (var v : values) {
					stringBuilder.append(v).append("\n");
				}
				String value = stringBuilder.toString();
				pending.put(key, value);
			}
			return this;
		}

		@Override
		public SharedPreferences.Editor putInt(String key, int value) {
			// Numbers and booleans are stored as their string forms, for example putInt(k, 42)
			// stores "42", which getInt parses back.
			pending.put(key, "" + value);
			return this;
		}

		@Override
		public SharedPreferences.Editor putLong(String key, long value) {
			pending.put(key, "" + value);
			return this;
		}

		@Override
		public SharedPreferences.Editor putFloat(String key, float value) {
			pending.put(key, "" + value);
			return this;
		}

		@Override
		public SharedPreferences.Editor putBoolean(String key, boolean value) {
			pending.put(key, "" + value);
			return this;
		}

		@Override
		public SharedPreferences.Editor remove(String key) {
			pending.put(key, null);
			return this;
		}

		@Override
		public boolean commit() {
			throw new RuntimeException("not supported");
		}

		@Override
		public void apply() {
			// Uses the same monitor as the synchronized getters, so a reader never sees a
			// half-applied edit.
			synchronized (instance) {
				if (cleared) {
					values.clear();
				}
				// With any pending edit the whole map is rewritten to the file, which also
				// persists a preceding clear.
				if (!pending.isEmpty()) {
					for (var e : pending.entrySet()) {
						if (e.getValue() == null) {
							values.remove(e.getKey());
						} else {
							values.put(e.getKey(), e.getValue());
						}
					}
					// The copy is taken under the lock, so the background write stores the map as
					// it was at this apply even if later edits change values first.
					var snapshot = new HashMap<>(values);
					MainThread.low.execute(()->{
						JSONObject json = new JSONObject(snapshot);
						StorageArea.files.write("______", json.toString().getBytes());
					});
				} else if (cleared) {
					// Queued behind earlier writes, so none of them brings the cleared values back.
					MainThread.low.execute(() -> StorageArea.files.delete("______"));
				}
			}
		}
	}
}
