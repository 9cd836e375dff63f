package com.valbetro.util;

/**
 * Contract for a pluggable step that reads a CRequest and returns an int status.
 */
public interface CExecutorI {
	/**
	 * 执行程序
	 * @param req
	 * @return
	 */
	public int execute(CRequest req);
}
