// Stands in for the ActiveObjects API of the Crowd host.
package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;
import net.java.ao.DBParam;
import net.java.ao.RawEntity;

public interface ActiveObjects {
	<T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params);

	void delete(RawEntity<?>... entities);

	<T> T executeInTransaction(TransactionCallback<T> callback);

	<T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters);

	/** null if there is no row with this key. */
	<T extends RawEntity<K>, K> T get(Class<T> type, K key);
}
