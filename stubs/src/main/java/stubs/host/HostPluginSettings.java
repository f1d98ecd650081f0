// Stands in for SAL's PluginSettingsFactory: global and per-key settings, kept in memory for the run.
package stubs.host;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostPluginSettings implements PluginSettingsFactory {

	private final Map<String, PluginSettings> stores = new ConcurrentHashMap<>();

	@Override
	public PluginSettings createGlobalSettings() {
		return createSettingsForKey("");
	}

	@Override
	public PluginSettings createSettingsForKey(String key) {
		return stores.computeIfAbsent(key, k -> new Store());
	}

	private static class Store implements PluginSettings {
		private final Map<String, Object> values = new ConcurrentHashMap<>();

		@Override
		public Object get(String key) {
			return values.get(key);
		}

		/**
		 * A null value removes the key.
		 */
		@Override
		public Object put(String key, Object value) {
			// Any value type is kept in this stub, unlike SAL, which accepts only String, List,
			// Map and Properties values.
			return value == null ? values.remove(key) : values.put(key, value);
		}

		@Override
		public Object remove(String key) {
			return values.remove(key);
		}
	}
}
