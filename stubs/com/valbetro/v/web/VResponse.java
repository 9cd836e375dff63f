/*
 * Stand-in for the maker's V server, which hosts the lcall plug-ins (VBizExecuterI); only the
 * members the plug-ins call.
 */
package com.valbetro.v.web;

import java.util.HashMap;

import com.valbetro.util.CResponse;

/** The reply of an executor: rcode and msg as CResponse, plus named data. */
public class VResponse extends CResponse {
	HashMap data = new HashMap();

	public VResponse(int rcode) {
		super(rcode);
	}

	public void setData(String name, Object value) {
		data.put(name, value);
	}

	public Object getData(String name) {
		return data.get(name);
	}
}
