/*
 * Contract for query handlers: execute runs one wrapped query request.
 */
package com.valbetro.qo.web;

public interface QueryHandler {
	public void execute(QueryRequestI queryRequestI) throws Exception;
}
