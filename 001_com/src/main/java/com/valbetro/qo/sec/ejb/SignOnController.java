/*
 * Thin facade that forwards sign-on, password change and reset, sign-out and authorization checks
 * to one SignOnExecuter created in its constructor. isLogon is the only method it answers itself
 * instead of forwarding.
 */
package com.valbetro.qo.sec.ejb;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class SignOnController implements SignOnControllerI
{
    static Logger logger = Logger.getLogger(SignOnController.class.getName());

    SignOnExecuter executer=null;

    /**
     * If the executer cannot be built, only an error is logged and executer stays null, so every
     * forwarding method would then fail when called.
     */
    public SignOnController()
    {
        try
        {
            executer= new SignOnExecuter() ;
        }   catch (Exception e)
        {
        	logger.error("SignOnController Err! \t");
        }

    }

        /**
         * Returns true without looking at the login info or the request.
         */
        public boolean isLogon(LoginInfo loginInfo,HttpServletRequest request) throws java.lang.Exception
        {
            return true;
        }

    public boolean authenticate(LoginInfo loginInfo,HttpServletRequest request) throws java.lang.Exception
    {
        return executer.authenticate(loginInfo,request);
    }

    public int modifyPWD(String userid,String oldpwd,String newpwd) throws Exception
    {
        return executer.modifyPassword( userid,  oldpwd,  newpwd);

    }

    public int resetPWD(String userid,String newpwd) throws Exception
    {
        return executer.resetPassword(userid, newpwd) ;

    }

    public boolean signOut(LoginInfo loginInfo, HttpServletRequest request) throws java.lang.Exception
    {
        return executer.signOut(loginInfo,request);
    }

    public boolean validateAuthorization(LoginInfo loginInfo,String actionCode) throws java.lang.Exception
    {
        return executer.validateAuthorization(loginInfo,actionCode);
    }


}
