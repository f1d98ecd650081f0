// Stands in for SAL's I18nResolver over the plug-in's i18n properties file.
package stubs.host;

import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

public class HostI18nResolver implements I18nResolver {

	private final Properties texts = new Properties();

	/**
	 * @param resource the properties file on the class path, e.g. "belvolix-crowd.properties"
	 */
	public HostI18nResolver(ClassLoader loader, String resource) throws IOException {
		try (InputStream in = loader.getResourceAsStream(resource)) {
			if (in == null)
				throw new IOException("No i18n file " + resource);
			texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
	}

	/**
	 * An unknown key comes back as it is, as on the host.
	 */
	@Override
	public String getText(String key) {
		return texts.getProperty(key, key);
	}

	@Override
	public String getText(String key, Serializable... arguments) {
		return MessageFormat.format(getText(key), (Object[]) arguments);
	}
}
