/*
 * Stand-in for the maker's V server, which hosts the lcall plug-ins (VBizExecuterI); only the
 * members the plug-ins call.
 */
package com.valbetro.v.web;

/** A database server of the V server; the plug-ins only declare fields of this type. */
public interface VDBServerI {
}
