/*
 * Implements VBizExecuterI by passing each execute call, with its request and response, to if_ on
 * one handler created per instance, and returning that result.
 */
package com.valbetro.lcall.nclass;

import com.valbetro.v.web.VBizExecuterI;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

public class NClassW implements  VBizExecuterI
{

	public NClassW() {
	}
                    
    e handler = new  e();

    public int execute(VRequest req,VResponse res) throws Exception
    {
       return  handler.if_( req,res);
    }
}
