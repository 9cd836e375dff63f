/*
 * Implements the VBizExecuterI entry point by passing each request and response unchanged to one
 * SnBizExecuter and returning its integer result, including any exception it throws.
 */
package com.valbetro.lcall.web;

import com.valbetro.lcall.server.SnBizExecuter;
import com.valbetro.v.web.VBizExecuterI;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

import org.apache.log4j.Logger;

public class LSerW implements VBizExecuterI {

    static Logger logger = Logger.getLogger(com.valbetro.lcall.web.LSerW.class
            .getName());


    /**
     * Created once per LSerW object, so every execute call on that object reuses this same
     * dispatcher.
     */
    SnBizExecuter dispatcher = new SnBizExecuter();

    public int execute(VRequest request, VResponse response) throws Exception {
       return  dispatcher.execute(request, response);
    }

}
