/*
 * Stand-in for the maker's V server, which hosts the lcall plug-ins (VBizExecuterI); only the
 * members the plug-ins call.
 */
package com.valbetro.v.web;

/** A business executor the V server runs for a vo_id. */
public interface VBizExecuterI {
	public int execute(VRequest request, VResponse response) throws Exception;
}
