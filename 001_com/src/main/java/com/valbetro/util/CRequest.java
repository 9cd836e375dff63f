/*
 * Carries named request parameters in a HashMap, plus a public return code, to be passed to an
 * executor; the name/value constructor is a shortcut for setParameter.
 */
package com.valbetro.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class CRequest implements Serializable {
	public int rcode = 0;
	HashMap hp = new HashMap();

	/**
	 * Constructor
	 */

	public CRequest() {
	}

	/**
	 * Constructor
	 * @param name
	 * @param value
	 */
	public CRequest(String name, Object value) {
		setParameter(name, value);
	}

	/**
	 * Get parameter
	 * @param name
	 * @return
	 */
	public Object getParameter(String name) {
		// Returns null both for a missing name and for a name stored with a null value.
		return hp.get(name);
	}

	/**
	 * Set parameter
	 * @param name
	 * @param value
	 */
	public void setParameter(String name, Object value) {
		hp.put(name, value);
	}

	/**
	 * toString
	 * @return
	 */
	public String toString() {
		String ret = "";
		Set ks = hp.keySet();
		Iterator it = ks.iterator();
		while (it.hasNext()) {
			String ky = (String) it.next();
			String val = (String) hp.get(ky);
			// Each entry adds "key=value " in the map's iteration order, so the result ends with a
			// space. Values are cast to String.
			ret = ret + ky + "=" + val + " ";
		}
		return ret;
	}

	public int size() {
		if (hp == null) {
			return 0;
		}
		return hp.size();
	}

	public Set keySet() {
		return hp.keySet();
	}
}
