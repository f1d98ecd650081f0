// Stands in for the Crowd host API.
package com.atlassian.crowd.exception;

public class PermissionException extends Exception {
}
