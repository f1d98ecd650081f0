/*
 * Defines a one-method contract through which a plugin component reports its name.
 */
package com.belvolix.crowd;

public interface BelvoLixIDPluginComponent
{
    String getName();
}
