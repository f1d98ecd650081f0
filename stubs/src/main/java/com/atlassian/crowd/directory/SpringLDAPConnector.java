// Stands in for the Crowd host API.
package com.atlassian.crowd.directory;

import com.atlassian.crowd.directory.ldap.LDAPPropertiesMapper;

public class SpringLDAPConnector implements RemoteDirectory {
	private final LDAPPropertiesMapper ldapPropertiesMapper;

	public SpringLDAPConnector(LDAPPropertiesMapper ldapPropertiesMapper) {
		this.ldapPropertiesMapper = ldapPropertiesMapper;
	}

	@Override
	public RemoteDirectory getAuthoritativeDirectory() {
		return this;
	}

	public LDAPPropertiesMapper getLdapPropertiesMapper() {
		return ldapPropertiesMapper;
	}
}
