/*
 * Picks the implementation for each query step from the config's "qtype" value ("V", "P" or "A")
 * and, for "A", from the request's aggregation type. It builds the ResultSetSource that runs the
 * SQL, the EstimateCalculator applied to the collected rows, the ResultCollector that shapes the
 * final list, and a DateWindow describing a time period. The three methods that branch on qtype
 * alone throw QueryConfigException for any other qtype value. The factory holds no state apart
 * from its logger.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.QueryConfigException;

import estimate.DateWindow;
import estimate.DateWindowImpl;
import estimate.DayPeriod;
import estimate.EstimateCalculator;
import estimate.EstimateComputer;
import estimate.EstimateRunner;
import estimate.ListResultBuilder;
import estimate.MonthPeriod;
import estimate.PassThroughProcessor;
import estimate.PostQueryProcessor;
import estimate.QueryExecuter;
import estimate.QueryExecutor;
import estimate.ResultCollector;
import estimate.ResultFormatter;
import estimate.ResultSetSource;
import estimate.StatementQuery;
import estimate.YearPeriod;

import java.io.Serializable;
import java.sql.Connection;

import org.apache.log4j.Logger;

public class QueryFactory implements Serializable{
    static Logger logger = Logger.getLogger(QueryFactory.class.getName());
    
    public QueryFactory() {
    }
    
    public ResultSetSource createQueryExecuter(QueryConfig qc,QueryRequestI req,Connection con) throws Exception {
        ResultSetSource qe = null;
        String type =null;
        try{
            // A lookup failure is rethrown as a plain Exception, and the original cause is not
            // attached.
            type = qc.getValue("qtype");
        }catch(Exception e){
            throw new Exception("query config get qtype error!");
        }
        if(type == null){
            throw new Exception("query config get qtype null!");
        }
        if(type.equals("V")){
            qe = new QueryExecuter(qc,req,con);
        }else if(type.equals("P")){
            qe = new QueryExecutor(qc,req,con);
        }else if(type.equals("A")){
            qe = new StatementQuery(qc,req,con);
        }else{
            throw new QueryConfigException("query config type error!");
        }

        return  qe;
    }
    
    public ResultCollector createPostExecuter(QueryConfig qc,QueryRequestI req,Connection con) throws Exception {
        String type =null;
        ResultCollector rc = null;
        try{
            type = qc.getValue("qtype");
        }catch(Exception e){
            logger.error("create postExecuter err! get qtype null!");
            throw new Exception("query config get qtype error!");
        }
        if(type.equals("V")){
            rc = new ResultFormatter(qc,req,con);
        }else if(type.equals("P")){
            rc = new ListResultBuilder(qc,req,con);
        }else if(type.equals("A")){
            rc = new PostQueryProcessor(qc,req,con);
        }else{
            throw new QueryConfigException("query config type error!");
        }
        return rc;
    }
    
    public EstimateCalculator createEstimateExecuter(QueryConfig qc,QueryRequestI req,Connection con) throws Exception {
        String type =null;
        String aggtype = "";
        EstimateCalculator ec = null;
        try{
            type = qc.getValue("qtype");
            // A missing agg type becomes "", which reaches the final else branch and yields a
            // PassThroughProcessor.
            aggtype = req.getAggType() == null ? "" : req.getAggType(); // plain A has no agg_type
        }catch(Exception e){
            logger.error("create EstimateExecuter err! get qtype null!");
            throw new Exception("query config get qtype error!");
        }
        // Types "V" and "P" never estimate, whatever their agg type.
        if(type.equals("V") || type.equals("P")){
            ec = new PassThroughProcessor(qc,req,con);
        }else if(type.equals("A")){
            if(aggtype.equals("A-") || aggtype.equals("A|")
                    || aggtype.equals("A-d") || aggtype.equals("A|d")){
                ec = new PassThroughProcessor(qc,req,con);
            }
            else if(aggtype.equals("A-dM") ||aggtype.equals("A-mM")){
                ec = new EstimateRunner(qc,req,con);
            }
            else if(aggtype.equals("A|dM") || aggtype.equals("A|mM")){
                ec = new EstimateRunner(qc,req,con);
            }
            else if(aggtype.equals("A-dI") || aggtype.equals("A-mI")){
                ec = new EstimateComputer(qc,req,con);
            }
            else if(aggtype.equals("A|dI") ||aggtype.equals("A|mI")){
                ec = new EstimateComputer(qc,req,con);
            }
            else {
                ec = new PassThroughProcessor(qc,req,con);
            }
            
        }else{
            throw new QueryConfigException("query config type error!");
        }
        return ec;
    }
    
    /**
     * Returns null for agg types that have no period. Otherwise "A-dM" and "A-dI" give a
     * DateWindowImpl, "A|d" with a suffix gives a DayPeriod built from the "day" value, "A-m" with
     * a suffix gives a MonthPeriod, and "A|m" with a suffix gives a YearPeriod, each built from
     * the "month" value.
     */
    public DateWindow createAggregateExecuter(QueryConfig qc,QueryRequestI req,Connection con) throws Exception {
        DateWindow db = null;
        
        String type =null;        
        String aggtype = "";
        
        type = qc.getValue("qtype");
        // Unlike createEstimateExecuter, a missing agg type here raises an exception instead of
        // defaulting to "".
        aggtype = req.getAggType();

        if(type == null || aggtype == null){
        	throw new Exception("qtype or aggtype is null!");
        }

        if(type.equals("A")){
            if(aggtype.equals("A-") || aggtype.equals("A|") || aggtype.equals("A-d") || aggtype.equals("A|d")){
                return null;
            }else if(aggtype.equals("A-dM") || aggtype.equals("A-dI")){
                db= new DateWindowImpl();
                return db;
            }else if(aggtype.equals("A|dM") || aggtype.equals("A|dI")){
                String day = req.getParameter("day");
                if(day == null)
                    throw new Exception("day in Request is null!");
                DayPeriod dp = new DayPeriod();
                dp.setPeriod(day);
                db = dp;
            }else if(aggtype.equals("A-mM") || aggtype.equals("A-mI")){
                String month = req.getParameter("month");
                MonthPeriod mp = new MonthPeriod();
                mp.setStep(month);
                db = mp;
                
            }else if(aggtype.equals("A|mM") || aggtype.equals("A|mI")){
                String month = req.getParameter("month");
                if(month == null)
                    throw new Exception("month in Request is null!");
                YearPeriod yp = new YearPeriod();
                yp.setStep(month);
                db = yp;
            }else{
            	return null;
            }
        }else{
            throw new QueryConfigException("query config type error!");
        }

        return db;
    }

}
