// Stands in for the SAL API of the Crowd host.
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T> {
	T doInTransaction();
}
