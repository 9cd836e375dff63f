/*
 * Lazily creates and caches one controller of each kind per BeanManager object. Each getter builds
 * its controller on the first call and returns the cached instance after that. If construction
 * throws, the getter logs the message and returns null. Because the field then stays null, the
 * next call tries again. destroy clears some of the cached fields, so later getters build fresh
 * instances for those.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.dbo.DoController;
import com.valbetro.qo.fo.FoController;
import com.valbetro.qo.sec.ejb.SignOnController;

import org.apache.log4j.Logger;

public class BeanManager{

    /**
     * Public, so callers can read or replace the query controller directly without going through
     * the lazy getter.
     */
    public QueryController queryController = null;
    private SignOnController signOnController = null;
    private DoController doController = null;
    private DCW dbConnectionWrapper = null;
    private FoController fileController = null;
    
    static Logger logger = Logger.getLogger(BeanManager.class.getName());


    public BeanManager(){
       
    }

    public QueryController getQueryController(){

        if (queryController == null) {
            try {
                queryController = new QueryController();
            } catch (Exception e) {
                // Only the exception message is logged and null is returned, so every caller of
                // these getters must cope with a null controller.
                logger.error("Couldn't create query controller." + e.getMessage());
            }
        }

        return queryController;
    }
	

    public SignOnController getSignOnController(){

        if (signOnController == null) {
            try {
                signOnController = new SignOnController();
            } catch (Exception e) {
                logger.error("Couldn't create signon controller." + e.getMessage());
            }
        }
        return signOnController;
    }
    
    public DoController getDoController(){

        if (doController == null) {
            try {
                doController = new DoController();
            } catch (Exception e) {
                logger.error("Couldn't create signon controller." + e.getMessage());
            }
        }
        return doController;
    }
	
	public DCW getDCW(){

        if (dbConnectionWrapper == null) {
            try {
                dbConnectionWrapper = new DCW();
            } catch (Exception e) {
                logger.error("Couldn't create dcw." + e.getMessage());
            }
        }
        return dbConnectionWrapper;
    }
	
	public FoController getFileController(){

        if (fileController == null) {
            try {
            	fileController = new FoController();
            } catch (Exception e) {
                logger.error("Couldn't create file controller." + e.getMessage());
            }
        }
        return fileController;
    }

    /**
     * Only the query, sign-on and do controllers are dropped; the DCW and file controller fields
     * keep their instances.
     */
    public void destroy(){
        queryController = null;
        signOnController = null;
        doController = null;
    }
}
