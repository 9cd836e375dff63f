/*
 * Implements VBizExecuterI by forwarding each execute call to a NetmapService created once per
 * instance, and returning its result code.
 */
package com.valbetro.lcall.netmap;

import com.valbetro.v.web.VBizExecuterI;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

 /*
  * 只用作请求封装和分配，
  * */

public class NetmapW implements  VBizExecuterI
{
	public   NetmapW() {}

	 //业务处理对象
	 NetmapService handler=new NetmapService();

	public int execute(VRequest req,VResponse res) throws Exception
	{
		return handler.execute( req,res);
	}
}
