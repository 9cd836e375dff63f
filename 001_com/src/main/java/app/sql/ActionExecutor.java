/*
 * Contract for running one action from a request into a response.
 */
package app.sql;

import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoResponseI;

public interface ActionExecutor {
	public abstract void execute(DoRequestI request, DoResponseI response)
			throws Exception;
}
