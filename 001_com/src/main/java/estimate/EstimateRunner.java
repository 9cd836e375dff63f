/*
 * Extends a base data series forward in time with a moving average. calculate reads the rows
 * stored under key "0" of the result map and builds a DateWindow from the request dates and the
 * database's maximum date. After checking the dates, it calls accumulateDaily, which appends one
 * averaged row per day up to and including the window's end date. New rows go into the same list
 * object that the map holds, so the caller sees them through result. The window's maximum date is
 * then written back to the request as est_max.
 */
package estimate;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.web.QueryFactory;
import com.valbetro.qo.web.QueryRequestI;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class EstimateRunner extends EstimateBase implements EstimateCalculator{

  static Logger logger2 = Logger.getLogger(EstimateRunner.class.getName());

  /**
   * The window is created in calculate and read by accumulateDaily, so accumulateDaily must not
   * run before calculate.
   */
  DateWindow dateWin = null;

  public EstimateRunner(QueryConfig config,QueryRequestI request, Connection connection) throws Exception{
    super.init(config,request,connection);
  }

  //递推的基础数据
  public HashMap calculate(HashMap result) throws Exception {

    //读入当前基础数据
    ArrayList baseDataResult = (ArrayList)result.get("0");

    //初始化窗口期
    QueryFactory qf = new QueryFactory();
    dateWin = qf.createAggregateExecuter(config,request,connection);

    // setMaxDate returns the value it stored, and that value also becomes the window's current
    // date through initialize.
    String rmaxdate = dateWin.setMaxDate(maxDate);

    dateWin.initialize(startParam, endParam, rmaxdate);

    //插入函数轨迹跟踪
    logger2.debug("here est_start=" + startParam + " est_end=" + endParam+
                                " est_max=" + rmaxdate);

    // Dates are compared as strings, which orders yyyy-MM-dd values by calendar. An estimate needs
    // at least one base row, a current date (the maximum date) before the end date, a start date
    // before the end date, and a start date no later than the maximum date. Any other case throws.
    if(baseDataResult.size()==0){
        logger2.debug("Input parameter cause no base data result! No estimate!");

        throw new Exception("Input parameter cause no base data result! No estimate!");
    }
    else if (dateWin.getCurrentDate().compareTo(dateWin.getEndDate()) <0
        && dateWin.getStartDate().compareTo(dateWin.getEndDate()) < 0
        &&dateWin.getStartDate().compareTo(dateWin.getMaxDate()) <= 0){

        // n is the index of the first row in the averaging window, so 0 makes the first estimate
        // average every base row.
        int n = 0 ;

        baseDataResult = accumulateDaily(baseDataResult, n);

        logger2.debug("here est_max=" + dateWin.getMaxDate());
        request.setParameter("est_max",dateWin.getMaxDate());

    }else{

        logger2.debug("Input parameter cause date error. No estimate!");

        throw new Exception("Input parameter cause date error. No estimate!");

    }

    return result;

  }

  //从开始日期逐期递推至est_end
  public ArrayList accumulateDaily(ArrayList baseW,int n ) throws Exception{

    // 递推一期:下一日期

    String estNext = dateWin.advanceDate();

    logger2.debug("here est_end=" + endParam+ " est_next=" + estNext+
                            " n=" + n);

    // The end date itself is included: rows are added while the next date is less than or equal to
    // it.
    if (estNext.compareTo(dateWin.getEndDate()) > 0) {

      return baseW;
    } else {
      // The new row stores its date under fxjd, next to the averaged fields.
      MyHashMap mr = new MyHashMap();
      //将fxjd写入MyHashMap
      mr.put("fxjd", estNext);
      //将每个字段平均后写入MyHashMap
      config.beginGetField();
      while (config.fetchOneField() != null) {
        double sum = 0;
        // Averages rows n to the end of the list. Each new row adds one to the size and n goes up
        // by one, so the window length stays equal to the base row count. With 3 base rows, the
        // first new row averages rows 0–2 and the second averages rows 1–3.
        for (int i = n; i < baseW.size(); i++) {
          MyHashMap dr = (MyHashMap) baseW.get(i); //具体每天
          String content = dr.get(config.getFieldCode());
          // Blank cells count as zero.
          if (content.equals("&nbsp;")){
            content = "0";
          }

          // Percent text becomes a fraction, e.g. "12.5%" becomes 0.125.
          if (content.indexOf("%") != -1) {
            Double tnow = Double.valueOf(content.
                                     substring(0, content.indexOf(
                "%")));
            double dPercent = tnow.doubleValue() / 100.0;
            String sPercent = String.valueOf(dPercent);
            content = sPercent;
          }

          sum = Double.valueOf(content).doubleValue() + sum;

        }

        double avgVM1 = sum / (baseW.size() - n);
        String svalue = String.valueOf(avgVM1);
        mr.put(config.getFieldCode(), svalue);
      }

      //平均结果写入baseW,增加一笔新记录
      baseW.add(mr);

      n++;

      // One recursive call is made per added day, so the stack depth grows with the number of days
      // between the maximum date and the end date.
      return accumulateDaily(baseW, n);
    }

  }
}
