/*
 * Contract for query steps run either on held state or on a request and response passed in.
 */
package app.dispatch;

import com.valbetro.qo.fo.FoRequestI;
import com.valbetro.qo.fo.FoResponseI;

public interface BaseQuery {
	
	public int execute() throws Exception ;
	
	public int executeWith(FoRequestI request,FoResponseI response) throws Exception ;
}
