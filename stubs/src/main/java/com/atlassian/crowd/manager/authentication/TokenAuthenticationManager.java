// Stands in for the Crowd host API.
package com.atlassian.crowd.manager.authentication;

public interface TokenAuthenticationManager {
}
