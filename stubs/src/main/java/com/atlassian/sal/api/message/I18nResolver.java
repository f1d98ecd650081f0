// Stands in for the SAL API of the Crowd host.
package com.atlassian.sal.api.message;

import java.io.Serializable;

public interface I18nResolver {
	String getText(String key);

	String getText(String key, Serializable... arguments);
}
