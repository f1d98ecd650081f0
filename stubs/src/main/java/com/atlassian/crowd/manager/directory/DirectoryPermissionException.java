// Stands in for the Crowd host API.
package com.atlassian.crowd.manager.directory;

import com.atlassian.crowd.exception.PermissionException;

public class DirectoryPermissionException extends PermissionException {
}
