/*
 * Formats numeric columns of the first result list in place, then returns the map's lists in key
 * order. Each configured field with an nformat value is rewritten in every row of list "0". A zero
 * pattern such as "0.00" rounds the value with DecimalFormat, and "%" multiplies by 100 and
 * appends a percent sign. Fields whose nformat is any other value are left as they are.
 */
package estimate;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.web.QueryRequestI;

import java.sql.Connection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 *
 * <p>一些格式化的数据</p>
 *
 *
 */

public class ResultFormatter implements ResultCollector
{
    QueryConfig config;
    QueryRequestI request;
    Connection connection;

    static Logger logger = Logger.getLogger(ResultFormatter.class.getName());

    public ResultFormatter(QueryConfig config,
                                QueryRequestI request,
                                Connection connection)
    {
        this.config = config;
        this.request = request;
        this.connection = connection;
    }

    public ArrayList collect(HashMap result) throws Exception {
        formatFields(result);

        ArrayList results = new ArrayList();

        // Keys are expected to run "0", "1" and so on with no gaps. With keys "0" and "2", the
        // list gets list "0" followed by null, and list "2" is never reached.
        for(int i = 0; i < result.size(); i++) {
            results.add( (ArrayList) result.get(String.valueOf(i)));
        }

        return results;
    }

    private void formatFields(HashMap result) throws Exception{
        // Only list "0" is formatted; the other lists are returned exactly as stored.
        ArrayList a = (ArrayList) result.get("0");

        config.beginGetField();

        // 对数据项中是百分比的数据进行处理
        while(config.fetchOneField() != null) {
            // Fields without an nformat value are skipped.
            String c = config.getFieldValue("nformat");
            if(c == null) {
                continue;
            }

            //循环获取待处理字段
            for(int i = 0; i < a.size(); i++) {

                MyHashMap mr = (MyHashMap) a.get(i);
                String fieldValue = mr.get(config.getFieldCode());

                // A blank cell is treated as zero, so after formatting it holds a number such as
                // "0.00" instead of the blank marker.
                if(fieldValue.equals("&nbsp;")) {
                    fieldValue = "0";
                }

                //若待处理字段格式化处理不为空，对各数据项均进行格式化处理
                if(c.equals("0") || c.equals("0.") || c.equals("0.00") ||
                   c.equals("0.000") || c.equals("0.0000") ||
                   c.equals("0.00000") || c.equals("0.000000") ||
                   c.equals("0.0000000") || c.equals("0.00000000")) {
                    // Rounds to the pattern's number of decimals, e.g. 12.3456 with "0.00" gives
                    // "12.35".
                    DecimalFormat df = new DecimalFormat(c);
                    fieldValue = df.format(Double.valueOf(fieldValue).
                                           doubleValue());
                    String sPercent = String.valueOf(fieldValue);
                    mr.put(config.getFieldCode(), sPercent);
                }

                //数据项中为百分比,需先乘100，格式化后再加百分号
                if(c.equals("%")) {
                    // A stored fraction of 0.1234 becomes "12.34%", the reverse of the
                    // percent-to-fraction step that EstimateRunner applies when it averages rows.
                    DecimalFormat df = new DecimalFormat("0.00");
                    fieldValue = df.format(Double.valueOf(fieldValue).
                                           doubleValue() *
                                           100);
                    String sPercent = fieldValue + "%";
                    mr.put(config.getFieldCode(), sPercent);
                }
            }
        }

        config.endGetField();
    }

}
