/*
 * Implements EstimateCalculator by returning the result map it receives, unchanged; the query
 * config, request and connection given to the constructor are kept in fields.
 */
package estimate;

import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.web.QueryRequestI;

import java.sql.Connection;
import java.util.HashMap;

public class PassThroughProcessor implements EstimateCalculator
{
	QueryConfig config;
	QueryRequestI request; 
	Connection connection ;

	public PassThroughProcessor(QueryConfig config, QueryRequestI request, Connection connection)
	{
		this.config = config;
		this.request = request;
		this.connection = connection;
	} 

	public HashMap calculate(HashMap result) throws Exception
	{
		return result;
	}
}
