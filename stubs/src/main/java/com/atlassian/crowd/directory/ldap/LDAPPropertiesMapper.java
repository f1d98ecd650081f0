// Stands in for the Crowd host API.
package com.atlassian.crowd.directory.ldap;

import java.util.Map;

public class LDAPPropertiesMapper {
	private final Map<String, String> attributes;

	/** The directory's attributes: "ldap.url", "ldap.userdn", "ldap.password", "ldap.basedn", "ldap.user.filter", "ldap.user.username". */
	public LDAPPropertiesMapper(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	public String getAttribute(String key) {
		return attributes.get(key);
	}

	public String getConnectionURL() {
		return getAttribute("ldap.url");
	}

	public String getUsername() {
		return getAttribute("ldap.userdn");
	}

	public String getPassword() {
		return getAttribute("ldap.password");
	}

	public String getUserFilter() {
		return getAttribute("ldap.user.filter");
	}

	public String getUserNameAttribute() {
		return getAttribute("ldap.user.username");
	}
}
