// Stands in for the Crowd host API.
package com.atlassian.crowd.embedded.api;

public interface SearchRestriction {
}
