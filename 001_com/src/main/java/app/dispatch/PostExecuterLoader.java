/*
 * Runs an optional follow-up step named by the query config value postFileExecuter: the class is
 * loaded through the thread's context class loader, built with its no-argument constructor, and
 * run on this loader's request and response.
 */
package app.dispatch;

import com.valbetro.qo.fo.FoRequestI;
import com.valbetro.qo.fo.FoResponseI;

public class PostExecuterLoader implements BaseQuery  {
	FoRequestI request;
	FoResponseI response;
	public PostExecuterLoader(FoRequestI _reque,FoResponseI _respo){
		request=_reque;
		response=_respo;
	}

	/* (non-Javadoc)
	 * @see app.dispatch.BaseQuery#execute()
	 */
	public int execute() throws Exception {
		String fname=request.getQueryConfig().getValue("postFileExecuter");
		if(fname!=null){
			// loadClass throws instead of returning null for a missing class, and the class must
			// implement BaseQuery or the cast throws.
			Class jobClass = Thread.currentThread().getContextClassLoader().loadClass(fname);
			if(jobClass!=null){
			  BaseQuery qp = (BaseQuery)jobClass.newInstance() ;
			  qp.executeWith(request,response); 
			}
		}
		return 0;

    
	}
	public int executeWith(FoRequestI request,FoResponseI response){
		return 0;
	}
}
