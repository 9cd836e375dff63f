package com.valbetro.qo.sec.ejb;

import javax.servlet.http.HttpServletRequest;

/**
 * Sign-on contract implemented by both SignOnController and the SignOnExecuter it delegates to, so
 * either can be used through this type.
 */
public interface SignOnControllerI
{
    /**
     * Authenticates the operator described by the given login information.
     *
     * @param loginInfo the operator's login information.
     * @param request the current request.
     * @return true if the operator is accepted.
     * @throws Exception if the authentication fails.
     */
    boolean authenticate(LoginInfo loginInfo,HttpServletRequest request) throws java.lang.Exception;


    boolean isLogon(LoginInfo loginInfo,HttpServletRequest request)  throws java.lang.Exception;

    /**
     * Signs out (logging out) an operator.
     *
     * @param loginInfo the operator to sign out.
     * @param request the current request.
     * @return true if the operator is signed out.
     * @throws Exception if exception is brought out when the operation is
     *         attempted.
     */
    boolean signOut(LoginInfo loginInfo,HttpServletRequest request) throws java.lang.Exception;


}
