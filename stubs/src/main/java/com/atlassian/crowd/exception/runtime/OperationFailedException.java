// Stands in for the Crowd host API.
package com.atlassian.crowd.exception.runtime;

public class OperationFailedException extends RuntimeException {
}
