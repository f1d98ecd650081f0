// Stands in for the plug-in framework API of the Crowd host.
package com.atlassian.annotations.security;

public @interface UnrestrictedAccess {
}
