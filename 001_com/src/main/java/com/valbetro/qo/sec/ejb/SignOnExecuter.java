/*
 * Authenticates operators against a "dm_oper" query row, fills a LoginInfo with area scope
 * patterns, role data and granted action codes, and later checks action codes against that set.
 * authenticate runs loadOper, checks validity, area code and password, then calls setAreaPatterns
 * and loadActions, and finally swaps the operator row into LoginInfo. Both loaders pass query
 * parameters as request attributes that are removed after the query runs. Password changes and
 * resets encrypt the new password and write it through a "do_5008" update keyed by operator code.
 */
package com.valbetro.qo.sec.ejb;

import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.MySplit;
import com.valbetro.qo.web.BeanManager;
import com.valbetro.qo.web.QueryController;
import com.valbetro.qo.web.QueryRequestHttp;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.ComUtil;
import com.valbetro.util.Crypt;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class SignOnExecuter implements SignOnControllerI
{
    static Logger logger = Logger.getLogger(SignOnExecuter.class.getName());

    QueryController queryController=null;

    public SignOnExecuter()
    {
        try
        {
            // If the controller cannot be obtained, the error is only logged and queryController
            // stays null, which loadOper and loadActions then dereference.
            queryController=   new BeanManager()
                            .getQueryController() ;
        }   catch (Exception e)
        {
        	logger.error(" SignOnControllerExec Err! \t");
        }
    }

    // Derives the area match patterns and logon areas from the operator's area level.
    private void setAreaPatterns(int level, String code_area, LoginInfo loginInfo) throws Exception {
        // Example with code_area 12345678 at level 1: patterns 12345678, 123456%, 1234%, 12%, and
        // logon areas 12345678, 12345600, 12340000, 12000000. Each higher level replaces the
        // narrower slots with a shorter prefix pattern and a "%" logon area; level 5 makes all
        // eight "%", and any other level leaves all eight fields unchanged.
        if (level==1) {
               loginInfo.area_pattern = code_area;
                loginInfo.area2_pattern = code_area.substring(0, 6) + "%";
                loginInfo.area3_pattern = code_area.substring(0, 4) + "%";
                loginInfo.area4_pattern = code_area.substring(0, 2) + "%";

                loginInfo.area_logon = code_area;
                loginInfo.area2_logon = code_area.substring(0, 6) + "00";
                loginInfo.area3_logon = code_area.substring(0, 4) + "0000";
                loginInfo.area4_logon = code_area.substring(0, 2) + "000000";
        } else if (level==2) {
                  loginInfo.area_pattern = code_area.substring(0, 6) + "%";
                    loginInfo.area2_pattern = code_area.substring(0, 6) + "%";
                    loginInfo.area3_pattern = code_area.substring(0, 4) + "%";
                    loginInfo.area4_pattern = code_area.substring(0, 2) + "%";

                    loginInfo.area_logon = "%";
                    loginInfo.area2_logon = code_area.substring(0, 6) + "00";
                    loginInfo.area3_logon = code_area.substring(0, 4) + "0000";
                    loginInfo.area4_logon = code_area.substring(0, 2) + "000000";
        }
        else if (level==3) {
                        loginInfo.area_pattern = code_area.substring(0, 4) + "%";
                        loginInfo.area2_pattern = code_area.substring(0, 4) + "%";
                        loginInfo.area3_pattern = code_area.substring(0, 4) + "%";
                        loginInfo.area4_pattern = code_area.substring(0, 2) + "%";

                        loginInfo.area_logon = "%";
                        loginInfo.area2_logon = "%";
                        loginInfo.area3_logon = code_area.substring(0, 4) + "0000";
                        loginInfo.area4_logon = code_area.substring(0, 2) + "000000";
        } else if (level==4) {
                        loginInfo.area_pattern = code_area.substring(0, 2) + "%";
                        loginInfo.area2_pattern = code_area.substring(0, 2) + "%";
                        loginInfo.area3_pattern = code_area.substring(0, 2) + "%";
                        loginInfo.area4_pattern = code_area.substring(0, 2) + "%";

                        loginInfo.area_logon = "%";
                        loginInfo.area2_logon = "%";
                        loginInfo.area3_logon = "%";
                        loginInfo.area4_logon = code_area.substring(0, 2) + "000000";
         } else if (level==5) {
                loginInfo.area_pattern= "%";
                loginInfo.area2_pattern = "%";
                loginInfo.area3_pattern = "%";
                loginInfo.area4_pattern = "%";

                loginInfo.area_logon = "%";
                loginInfo.area2_logon = "%";
                loginInfo.area3_logon = "%";
                loginInfo.area4_logon = "%";
            }
    }

    /**
     * The caller sets code_oper and passwd on loginInfo first. Every failed check throws an
     * Exception with a message instead of returning false, so a normal return means success.
     */
    public boolean authenticate(LoginInfo loginInfo,HttpServletRequest request) throws Exception
    {

            MyHashMap dm_oper = loadOper  ( loginInfo.code_oper ,request  );
            // check oper info
            String id_valid= dm_oper.get2("id_valid");
            // The operator must have id_valid exactly "0"; any other value rejects the login.
            if (!id_valid.equals("0"))
              throw new Exception("operator already unregistrated!");
  
            String code_oper= dm_oper.get2("code_oper");


            String sarealevel= dm_oper.get2("id_arealevel");
            String code_area=dm_oper.get2("id_area");
            // code_area must be exactly 8 characters, because setAreaPatterns takes prefixes of up
            // to 6 characters and pads them back to 8.
            if (code_area==null || code_area.trim().length()==0 || code_area.trim().length()!=8)
              throw new Exception("Invalid code_area! "+code_area);

            loginInfo.code_area=code_area;
            int level=1;
            // A missing or non-numeric id_arealevel falls back to level 1, the narrowest scope.
            if (!ComUtil.isNumber(sarealevel))
                level=1;
            else
              level=Integer.valueOf(sarealevel).intValue();

            loginInfo.level=level;
     

            String passwd2=null;
            passwd2=dm_oper.get2("passwd");
            if (passwd2==null || passwd2.trim().length()==0 )  throw new Exception("Invalid password!");
         
            // Compares the typed password with the stored one; an empty stored password was
            // already rejected above.
            if (!checkPassword(loginInfo.code_oper,loginInfo.passwd,passwd2))
                throw new Exception("Invalid password!");


            // Area patterns are derived only after the password matches.
            setAreaPatterns(level, code_area, loginInfo);

            String code_role= dm_oper.get2("id_role");
            loginInfo.code_role=dm_oper.get2("id_role");
            loginInfo.name_role=dm_oper.get2("name_role");
            loginInfo.name_area=dm_oper.get2("name_area");
            loginInfo.style=dm_oper.get2("style");

            loadActions( code_role,loginInfo ,request );
            // Replaces loginInfo's map with the operator row, so LoginInfo.get returns any column
            // of that row afterwards.
            loginInfo.hp=dm_oper;
           
           return true;
    }

    /**
     * Loads the role row for code_role and reduces its comma-separated action list into
     * loginInfo.actions.
     */
    private void loadActions(String code_role, LoginInfo loginInfo,HttpServletRequest request) throws Exception {

        // The query reads its id and parameter from request attributes; they are removed right
        // after so later queries on the same request do not pick them up.
        request.setAttribute("query_id", "dm_role");
        request.setAttribute("id_role",code_role);
        QueryRequestHttp queryRequest = new QueryRequestHttp(request, null);
        ArrayList arrayList  =queryController.runQuery(queryRequest);
        request.removeAttribute("query_id");
        request.removeAttribute("id_role");
        // The first element of the result holds the rows; exactly one role row is required.
        ArrayList rowArrayList = (ArrayList) arrayList.get(0);

        if (rowArrayList.size() == 0) throw new Exception("No role existed!");
        if (rowArrayList.size() > 1) throw new Exception("Multiple role configured!");
        MyHashMap dm_role = (MyHashMap) rowArrayList.get(0);

        String actions  = dm_role.get2("actions");

        // Any occurrence of "00" in the list grants everything, so only "00" is stored and the
        // list is not split.
        if (actions.indexOf("00")!=-1)
        {
            loginInfo.actions.put("00","00");
            return ;
        }

        HashMap t=new HashMap();
        String[] strings=MySplit.splitComma(actions);
        for(int i=0;i<strings.length;i++)
            t.put(strings[i].trim(),strings[i].trim());

        // Each code needs at least two characters. A code is dropped when its group code (first
        // character plus "0") is also listed, unless it is itself a group code. Example:
        // "10,12,25" keeps 10 and 25 and drops 12, because 10 already covers it in
        // validateAuthorization.
        for(int i=0;i<strings.length;i++)
        {
            String key=strings[i].trim();
            String key3=key.substring(0,1);
            String key4=key.substring(1,2);
            if (!t.containsKey(key3+"0") || (key4.equals("0")))
              loginInfo.actions.put(key,key);

        }

    }



        // Stored passwords prefixed with UNENCRYPT are compared as plain text.
        private boolean checkPassword(String code_oper, String input_password, String t_password) throws
            Exception {
  
          // Either password being null means no match.
          if (input_password == null || t_password == null)
                return false;
           String encrypted = null;
           // The stored text after the 9-character prefix is compared directly; if that does not
           // match, the code still falls through to the encrypted comparison against the whole
           // stored value.
           if (t_password.startsWith("UNENCRYPT"))
            if (input_password.equals(t_password.substring(9)))
                return true;

             // The input is encrypted with the key from Crypt.getKey and must equal the stored
             // value exactly.
             encrypted = Crypt.encrypt(Crypt.getKey(),
                                       input_password);
            if (encrypted.equals(t_password))
                      return true;
            return false;
       }

       /**
        * Looks up the operator through QueryService, requires the old password to pass
        * checkPassword, then writes the encrypted new password. Returns 0 on success; failures
        * surface as exceptions.
        */
       public int modifyPassword(String code_oper,String oldpwd,String newpwd) throws Exception
       {
           QueryService queryService = new QueryService();
           QueryRequestLocal queryRequest =  new QueryRequestLocal("dm_oper");
           queryRequest.setParameter("id_oper",code_oper);
           MyHashMap dm_oper = queryService.getOneRowValue(queryRequest);

           if (!checkPassword(code_oper,oldpwd,dm_oper.get2("passwd")))
               throw new Exception("Invalid old password!");

            String encrypted = Crypt.encrypt(Crypt.getKey(), newpwd);


            DoRequestI doRequest=       new    DoRequestLocal("do_5008");

            DoResponse doResponse=new DoResponse();
            // The update is keyed by indexId, the operator code, and sets id_oper and passwd on
            // that record.
            doRequest.setParameter("action","updateByIndexField");
            doRequest.setParameter("indexId",code_oper);

            doRequest.setParameter("id_oper",code_oper);
           doRequest.setParameter("passwd",encrypted);
            (new DoService()).execute(doRequest,doResponse);
            
           return 0;      
       }


       /**
        * Same update as modifyPassword, but without checking the old password.
        */
       public int resetPassword(String code_oper,String newpwd) throws Exception
       {
           

             String encrypted = Crypt.encrypt(Crypt.getKey(), newpwd);

             DoRequestI doRequest=       new    DoRequestLocal("do_5008");

            DoResponse doResponse=new DoResponse();
            doRequest.setParameter("action","updateByIndexField");
            doRequest.setParameter("indexId",code_oper);

            doRequest.setParameter("id_oper",code_oper);
            doRequest.setParameter("passwd",encrypted);
            (new DoService()).execute(doRequest,doResponse);

           return 0;

       }


    /**
     * Returns true without changing loginInfo or the request.
     */
    public boolean signOut(LoginInfo loginInfo,HttpServletRequest request) throws Exception
    {
        return true;
    }
    
     /**
      * Fetches the single operator row for code_oper, throwing when none or more than one exists;
      * uses the same set-and-remove attribute pattern as loadActions.
      */
     private MyHashMap loadOper( String code_oper,HttpServletRequest request) throws Exception
    {
                request.setAttribute("query_id", "dm_oper");
                 request.setAttribute("id_oper", code_oper);
                QueryRequestHttp queryRequest = new QueryRequestHttp(request, null);
                ArrayList arrayList=queryController.runQuery(queryRequest);
                request.removeAttribute("query_id");
                request.removeAttribute("id_oper");

               ArrayList rowArrayList=(ArrayList)arrayList.get(0);

                if (rowArrayList.size() == 0) throw new Exception("No operator existed!");
                if (rowArrayList.size() > 1) throw new Exception("Multiple operator configured!");
                MyHashMap row=(MyHashMap) rowArrayList.get(0);
        return row;
    }
    /**
     * Grants in order: the "00" wildcard, the group code formed from the action's first character
     * plus "0", then the exact code. Example: with 10 stored, action 12 passes the group check. It
     * never returns false: a denied action throws an Exception naming the action and the "name"
     * looked up by the code_action query.
     */
    public boolean validateAuthorization(LoginInfo loginInfo,String action) throws Exception
    {
            HashMap actionHashMap=loginInfo.getActions();

            if (actionHashMap.containsKey("00")) return true;

            String k1=action.substring(0,1);
            if (actionHashMap.containsKey(k1+"0")) return true;

            if (actionHashMap.containsKey(action)) return true;

            QueryService queryService = new QueryService();
            QueryRequestLocal   queryRequest  =   new QueryRequestLocal("code_action");
            queryRequest.setParameter("code_action", action);
            String name_action=queryService.getOneFieldValue(queryRequest, "name");
        
            throw new Exception("Invalid authorization information! action=" + action+","+name_action);
    }

      /**
       * Returns true without looking at its arguments.
       */
      public boolean isLogon(LoginInfo loginInfo,HttpServletRequest request) throws java.lang.Exception
    {
         return true;

    }

}
