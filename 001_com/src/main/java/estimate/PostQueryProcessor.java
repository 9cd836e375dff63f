/*
 * Turns raw query results into the final table by running configured post-processing stages over
 * the main row list. The result map holds row lists under keys "0", "1", and so on. List "0" is
 * the main table: each row is a MyHashMap from field code to text, with "fxjd" naming the row's
 * node. The other keys hold auxiliary query results. collect runs the stages in a fixed order;
 * each stage walks the configured fields with the config's begin/fetch/end cursor and acts on one
 * mtype, and the row lists are then returned in key order.
 */
package estimate;

import com.valbetro.qo.query.exception.PostQueryExecuterException;
import com.valbetro.qo.util.ExpressionEvaluator;
import com.valbetro.qo.util.ExpressionParser;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.web.QueryRequestI;

import java.sql.Connection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class PostQueryProcessor implements ResultCollector
{
	/**
	 * Acts as the field cursor: each stage calls beginGetField, loops on fetchOneField and reads
	 * the current field's attributes, such as mtype, compute, nformat and aquery_idx, through
	 * getFieldValue and getFieldCode.
	 */
	QueryConfig config;
	/**
	 * Read only by computeIncrease, to decide whether growth columns apply.
	 */
	QueryRequestI request; 
	Connection connection ;
	static Logger log =
		Logger.getLogger(PostQueryProcessor.class.getName()); 
   
	public PostQueryProcessor(QueryConfig config, QueryRequestI request, Connection connection)
	{
		this.config = config;
		this.request = request;
		this.connection = connection;
		 
	} 
	/**
	 * The order matters. Merged mtype 8 rows exist before anything is derived. Mtype 5 composites
	 * run before percentages, so a percent can sum a composite column. Mtype 6 composites run
	 * after them, so they can use percentages. The total row is added before formatting, so it is
	 * formatted like the other rows.
	 */
	public ArrayList collect(HashMap result)throws Exception
	{
		 //每个query成功调用以后就按照如下步骤来执行！( PostQueryExecuter执行后续工作)
		mergeAQueryResults(result);//double post query!
		applyIndirectComposite(result);//applyIndirectComposite
		computePercent(result); //compute percent
		
		//以下是0.0过滤考虑
		applyIndirectCompositeWithZeroDefault(result);//applyIndirectComposite
		
		computeIncrease(result);//double compute increase!
		addTotalRow(result);//addTotalRow!
		formatFields(result);//formatFields!
		ArrayList retList = new ArrayList();
		// Probes keys "0" up to size-1, so keys must be consecutive from 0. For example, keys "0"
		// and "2" yield list "0" and a null, and list "2" is dropped.
		for(int i =0;i<result.size();i++)
		{
			int idx = i;
			ArrayList result0= (ArrayList)result.get(String.valueOf(idx));
			retList.add(result0);
		}
		return retList;
	}
	/**
	 * Applies each field's nformat to every main row, the total row included, and replaces the
	 * cell text; fields without nformat are left as they are.
	 */
	private void formatFields(HashMap result) throws Exception
	{
		ArrayList result0 = (ArrayList)result.get("0");//the first value!
		config.beginGetField();
		while(config.fetchOneField()!=null)
		{
			String format = config.getFieldValue("nformat");
			if(format==null)
				continue;//如果空就不进行nformat
			for(int i=0;i<result0.size();i++)//result0.size() is the number of rows in query result.
			{
				MyHashMap m=(MyHashMap)result0.get(i);
				String str = m.get(config.getFieldCode());
				// Blank cells become 0, and so does NaN, which computePercent or the averages in
				// addTotalRow can produce from a zero divisor.
				if(str.equals("&nbsp;") || str.equalsIgnoreCase("NaN")) str="0";
				
				// A listed pattern is used as given, so "0.00" turns 3.14159 into "3.14";
				// DecimalFormat rounds half-even by default.
				if (format.equals("0")||format.equals("0.0")||format.equals("0.")
					||format.equals("0.00")||format.equals("0.000")||format.equals("0.0000")
					||format.equals("0.00000")||format.equals("0.000000")||format.equals("0.0000000")
					||format.equals("0.00000000"))
				{
					DecimalFormat df=new DecimalFormat(format);
					String r= df.format(Double.valueOf(str).doubleValue());
					m.put(config.getFieldCode(), r);
				}
				else if (format.equals("%"))
				{
					// Scales to percent with two decimals, so 0.1234 becomes "12.34%".
					double dd = Double.valueOf(str).doubleValue()*100;
					DecimalFormat df=new DecimalFormat("0.00"); 
					String r= df.format(dd);
					m.put(config.getFieldCode(), r + "%");
				}
				else
				{
					// Any other pattern falls back to two decimals.
					DecimalFormat df=new DecimalFormat("0.00"); 
					String r= df.format(Double.valueOf(str).doubleValue());
					m.put(config.getFieldCode(), r);
				}
			}
		}//while loop
		config.endGetField();
	}//end of formatFields()
	/**
	 * For each mtype 4 field, writes every row's share of the column named by compute: values 2, 3
	 * and 5 sum to 10 and give 0.2, 0.3 and 0.5. A zero sum makes the shares NaN or infinite.
	 */
	private void computePercent(HashMap result) throws Exception
	{
		ArrayList result0 = (ArrayList)result.get("0");//the first value!
		config.beginGetField();
		while(config.fetchOneField()!=null)
		{
			if(!config.getFieldValue("mtype").equals("4")) continue;//not percent
			String fieldID = config.getFieldValue("compute");
			if(fieldID==null)
				throw new PostQueryExecuterException(" PostQueryExecuter ProcessForPercent error! compute null,query_id="+config.getValue("query_id"));
			double sum0 = 0;
			for(int i=0;i<result0.size();i++)
			{
				MyHashMap m=(MyHashMap)result0.get(i);
				String strValue = m.get(fieldID);
				if(strValue.equals("&nbsp;")) strValue = "0";
				sum0 += Double.valueOf(strValue).doubleValue();
			}
			for(int i=0;i<result0.size();i++)
			{
				MyHashMap m=(MyHashMap)result0.get(i);
				String str0 = m.get(fieldID);
				if(str0.equals("&nbsp;")) str0 = "0";
				double dvalue=Double.valueOf(str0).doubleValue();
				double pvalue=dvalue/sum0;
				m.put(config.getFieldCode(), String.valueOf(pvalue));
			}
		}
		config.endGetField();
	}
	//compute字段无值时按“0”计算，而不是“&nbsp;”.
	private void computeIncrease(HashMap result) throws Exception
	{
		//if not time based aggregation then quit! 
		request.getAggType();
		// Rows are only periods under time-based aggregation; otherwise mtype 9 columns are not
		// written.
		if(!request.isTimeBasedAggType()) return;
		double increase;
		double curValue,lastValue=0;
		ArrayList result0 = (ArrayList)result.get("0");//the first value!
		config.beginGetField();
		while(config.fetchOneField()!=null)
		{
			if(!config.getFieldValue("mtype").equals("9")) continue;//not increase!
			String fieldID = config.getFieldValue("compute");
			if(fieldID==null)
				throw new PostQueryExecuterException(" PostQueryExecuter ProcessForIncrease error! compute null,query_id="+config.getValue("query_id"));
				 
			increase =0;
			lastValue = 0.00;//初始化 0.00
			// Rows are taken in list order, each compared with the one before it: 100, 120 and 90
			// give 0, 0.2 and -0.25. The first row is always 0, and a previous value of 0 yields
			// NaN or Infinity.
			for(int i=0;i<result0.size();i++)
			{
				MyHashMap m=(MyHashMap)result0.get(i);
				String str = m.get(fieldID);
				if(str.equals("&nbsp;")) str="0";//空白按0计算
				curValue = Double.valueOf(str).doubleValue();
				increase = 0;
				if(i>0) increase = (curValue-lastValue)/lastValue;
				m.put(config.getFieldCode(), String.valueOf(increase));
				lastValue = curValue;
			}//end of for
		}//end of while
		config.endGetField();
	}//end of func
	/**
	 * Appends a summary row tagged "__total__" after the growth values are computed; an empty
	 * table gets none.
	 */
	private void addTotalRow(HashMap result) throws Exception
	{
		ArrayList result0 = (ArrayList)result.get("0");
		if(result0.size()==0) return;
		MyHashMap m=new MyHashMap();
		config.beginGetField();
		double curValue=0;
		//如果field属于SUM运算那就进行sum
		while(config.fetchOneField()!=null)
		{
			if(config.getFieldValue("mtype").equals("1")||config.getFieldValue("mtype").equals("5")
				||config.getFieldValue("mtype").equals("2") ||config.getFieldValue("mtype").equals("7")
				||config.getFieldValue("mtype").equals("8")||config.getFieldValue("mtype").equals("6")//double PostQuery or indirect composite0  
				||config.getFieldValue("mtype").equals("9")) 
			{
				curValue = 0;
				int n=0;
				for(int j=0;j<result0.size();j++)
				{
					n=j+1;
					MyHashMap m0=(MyHashMap)result0.get(j);
					//将计算时空白数据按0计算
					String str = m0.get(config.getFieldCode());
					if(str.equals("&nbsp;")) str="0";
					curValue =curValue+ Double.valueOf(str).doubleValue();
				}
				// Mtype 9 is averaged over n-1 rows because the first row's growth is a fixed 0:
				// growths 0, 0.2 and -0.25 give -0.05/2 = -0.025. With one row this is 0/0, NaN,
				// which formatFields shows as 0.
				if(config.getFieldValue("mtype").equals("9"))
					 m.put(config.getFieldCode(), String.valueOf(curValue/(n-1)));//average
				else if(config.getFieldValue("mtype").equals("6"))//indcomp0
					 m.put(config.getFieldCode(), String.valueOf(curValue/(n)));//average
				else m.put(config.getFieldCode(), String.valueOf(curValue));
			}
			// Shares sum to one, so the total for a percent field is fixed at 1.
			if(config.getFieldValue("mtype").equals("4")) //ratio
				 m.put(config.getFieldCode(),"1");
		}
		config.endGetField();
		//m当作一行放进去！
		m.put("fxjd", "__total__");
		result0.add(m);
	}

	/**
	 * For each row and each mtype 5 field, evaluates the compute expression against the row's
	 * values and stores the result as text under the field's code. Fields are handled in config
	 * order within a row, so a composite can use one defined before it.
	 */
	private void applyIndirectComposite(HashMap result) throws Exception
	{
		ArrayList result0 = (ArrayList)result.get("0");
		
		for(int i=0;i<result0.size();i++)//result0.size() is the number of rows in query result.
		{
			MyHashMap m=(MyHashMap)result0.get(i);
			config.beginGetField();
			while(config.fetchOneField()!=null)
			{
				if(!config.getFieldValue("mtype").equals("5")) continue;//not composite
				String fieldExpression = config.getFieldValue("compute");
				if(fieldExpression==null)
					throw new PostQueryExecuterException(" PostQueryExecuter ProcessForIndirectComposite error! compute null,query_id="+config.getValue("query_id"));
				//end of prepare,get one composite field!now need get variable!and replace it in m!
				
				ExpressionParser p1=new ExpressionParser();
				ExpressionEvaluator e = new ExpressionEvaluator();
				p1.setExpression(fieldExpression);
				String s = new String(fieldExpression.toString());
				// Reads tokens until TYPE_NONE and replaces each variable in the text with the
				// row's value, blanks as 0: "a+b" with a=6 and b blank becomes "6+0".
				while(true)
				{
					p1.nextToken();
					if(p1.getTokenType() == p1.TYPE_VARIABLE)
					{
						String strValue=m.get(p1.getToken());//error is a problem!must be a field in the line!
						if(strValue.equals("&nbsp;")) strValue="0";                      
						s = e.replaceAll(s, p1.getToken(), strValue);	
					}
					//以上就是进行变量替换
					else if(p1.getTokenType() == p1.TYPE_NONE)
						break;
					//判断是否结束
				}
				//calculate composite!
				p1 = new ExpressionParser();
				m.put(config.getFieldCode(), String.valueOf(p1.evaluate(s)));
			}
			//composite done for once!for loop	
		}
	}
	//same as applyIndirectComposite, but blank values count as "0.00"
	private void applyIndirectCompositeWithZeroDefault(HashMap result) throws Exception
	{
		// Does the same for mtype 6 fields, but blanks become "0.00"; because it runs after
		// computePercent, its expressions can use percent columns.
		ArrayList result0 = (ArrayList)result.get("0");
		for(int i=0;i<result0.size();i++)//result0.size() is the number of rows in query result.
		{
			MyHashMap m=(MyHashMap)result0.get(i);
			config.beginGetField();
			while(config.fetchOneField()!=null)
			{
				if(!config.getFieldValue("mtype").equals("6")) continue;//not composite
				String fieldExpression = config.getFieldValue("compute");
				if(fieldExpression==null)
					throw new PostQueryExecuterException(" PostQueryExecuter ProcessForIndirectComposite error! compute null,query_id="+config.getValue("query_id"));
				//end of prepare,get one composite field!now need get variable!and replace it in m!
				
				ExpressionParser p1=new ExpressionParser();
				ExpressionEvaluator e = new ExpressionEvaluator();
				p1.setExpression(fieldExpression);
				String s = new String(fieldExpression.toString());
				while(true)
				{
					p1.nextToken();
					if(p1.getTokenType() == p1.TYPE_VARIABLE)
					{
						String strValue=m.get(p1.getToken());//error is a problem!must be a field in the line!
						if(strValue.equals("&nbsp;")) strValue="0.00";
						s = e.replaceAll(s, p1.getToken(), strValue);					
					}
					
					else if(p1.getTokenType() == p1.TYPE_NONE)
						break;
				}
				//calculate composite!
				p1 = new ExpressionParser();
				m.put(config.getFieldCode(), String.valueOf(p1.evaluate(s)));
			}
			//composite done for once!for loop	
		}
	}
	/**
	 * For each mtype 8 field, copies the column named by compute from the auxiliary list stored
	 * under aquery_idx into main rows with the same fxjd. It then appends auxiliary nodes that are
	 * missing from the main list as new rows holding only fxjd and that field. With main rows A
	 * and B and auxiliary rows A and C, A is filled, B gets no value and a row C is added.
	 */
	private void mergeAQueryResults(HashMap result) throws Exception
	{
		config.beginGetField();
		ArrayList p0;
		ArrayList result01 = (ArrayList)result.get("0");
		while(config.fetchOneField()!=null)
		{
			// This check runs for every field before the mtype filter, so later stages can call
			// equals on mtype without a null check.
			if (config.getFieldValue("mtype") == null)
				throw new PostQueryExecuterException("mtype is null!");
			if (!config.getFieldValue("mtype").equals("8")) continue;
			String aqueryIdx =config.getFieldValue("aquery_idx");
			String afield =config.getFieldValue("compute");
			if(aqueryIdx==null||afield==null)
				throw new PostQueryExecuterException(" PostQueryExecuter ProcessForAQuery error! aquery_idx or afield is null! query_id="+config.getValue("query_id"));
			//获取post query的结果！用于合并！并将结果insert到原表！
 
			p0=(ArrayList)result.get(aqueryIdx);
			int resultSize=result01.size();
			for(int i=0;i<resultSize;i++)
			{
				MyHashMap m=(MyHashMap)result01.get(i);//原list的某个单元
				String fxjd=m.get("fxjd");
				// If several auxiliary rows share an fxjd, the last one's value wins.
				for(int j=0;j<p0.size();j++)
				{
					MyHashMap m0=(MyHashMap)p0.get(j);
					if(fxjd.equals(m0.get("fxjd")))
					{
						String s=null;
						s=m0.get(afield);
						m.put(config.getFieldCode(), s);
					}
				}
			}
			// Appended rows join result01 at once, so a node repeated in the auxiliary list is
			// added only once, and later mtype 8 fields can fill these rows too.
			for(int j=0;j<p0.size();j++)
			{
				//原表里未有，有post表有的分析节点的post query字段赋值。
				MyHashMap m0=(MyHashMap)p0.get(j);
				String fxjd0=m0.get("fxjd");
				boolean in_origin_list=false;
				for(int k=0;k<result01.size();k++)
				{
					MyHashMap m=(MyHashMap)result01.get(k);
					String fxjd=m.get("fxjd");
					if(fxjd.equals(fxjd0))
						in_origin_list=true;
				}
				if(!in_origin_list)
				{
					//原表里未有，有post表有的分析节点的post query字段赋值。
					MyHashMap m1=new MyHashMap();
					String s=null;
					s=m0.get(afield);
					m1.put(config.getFieldCode(), s);
					m1.put("fxjd",fxjd0);
					result01.add(m1);//直接把post query搞过来！
				}
			}
		}//fetchfield
		config.endGetField(); 
	}
}
