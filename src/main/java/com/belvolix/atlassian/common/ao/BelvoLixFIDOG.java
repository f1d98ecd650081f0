/*
 * Active Objects entity storing a single string value per group; the non-null GroupName column is
 * its primary key.
 */
package com.belvolix.atlassian.common.ao;

import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;

@Preload
public interface BelvoLixFIDOG extends RawEntity<String> {
	@NotNull
	@PrimaryKey("GroupName")
	String getGroupName();
	void setGroupName(String groupname);
	String getValue();
	void setValue(String value);
}
