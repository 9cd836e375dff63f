/*
 * Builds a flat pie chart PNG from the report rows held in the session and returns the saved file
 * name. Each row that is not a filler or total row becomes a slice keyed by its fxjd_ value, and
 * percent strings are turned into fractions. Every measure writes into the same slice keys, so
 * with several measures the slices hold the last measure's values.
 */
package chart;

import com.valbetro.qo.util.MyHashMap;

import java.awt.Color;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.servlet.ServletUtilities;
import org.jfree.data.general.DefaultPieDataset;

/**
 * <p>
 * <b>描述</b> : 生成一个饼图，去掉"合计"和"所占百分比"行。
 * </p>
 */
public class PieChartBuilder implements ChartBuilder {

	HttpServletRequest request = null;
	static Logger logger = Logger.getLogger(PieChartBuilder.class.getName());
	public PieChartBuilder(HttpServletRequest request) {
		this.request = request;
	}

	public String build()throws Exception {

		JFreeChart chart = null;
		DefaultPieDataset dataset = new DefaultPieDataset();
		String chartKeyId="fxjd_";
		ArrayList al=new ArrayList();
		String measures=request.getParameter("measures");
		if(measures==null||measures.length()==0)
			throw new Exception("无分析项");
		String [] files=measures.split(",");
		for(int i=0;i<files.length;i++){
			al.add(files[i]);
		}
		logger.debug("PieChartBuilder:getFileName:"+files );
		
		ArrayList totalAL = (ArrayList)request.getSession().getAttribute("ArrayList");
		ArrayList alist=(ArrayList)totalAL.get(0);
		// Empty rows give "" and no chart.
		if(alist.size()==0)return "";
		
		for(int i=0;i<al.size();i++){
			String field=(String)al.get(i);
			for(int j=0;j<alist.size();j++){
				MyHashMap rmap=(MyHashMap)alist.get(j);
				String stype=rmap.get(chartKeyId);
				if(!stype.equals("&nbsp;")&&
						!stype.equals("__total__")){
					String svalue=rmap.get(field);
					if(svalue.endsWith("%")){
						// Example: "8%" becomes 0.08. Values are stored as given, and the pie
						// shows each slice as its share of their sum.
						dataset.setValue(stype,Double.valueOf(svalue.substring(0,svalue.indexOf("%"))).doubleValue()/100);
					}else{
						dataset.setValue(stype,Double.valueOf(svalue));
					}
				}
			}
		}
		
		// Legend and tooltips are on and URLs are off; the title does not include a measure name.
		chart = ChartFactory.createPieChart("饼图分析", dataset, true, true, false);
		chart.setBackgroundPaint(new Color(230, 237, 249)); //chart背景颜色

		PiePlot plot = (PiePlot) chart.getPlot();
		plot.setBackgroundPaint(new Color(230, 237, 249)); //pie背景颜色
		// This message is shown in place of the pie when no slices were added.
		plot.setNoDataMessage("No data available");

		return ServletUtilities.saveChartAsPNG(chart, 700, 300, request.getSession());
	}
	
	/**
	 * 根据字段名取中文名称，找不到时返回空串
	 */
	public String getFieldName(String fieldName){
		// Looks up a field's display label in the parallel session lists and returns "" when the
		// field is absent.
		ArrayList fieldNames=(ArrayList)request.getSession().getAttribute("Field_AL");
		ArrayList fieldChinaNames=(ArrayList)request.getSession().getAttribute("Field_Name_AL");
		for(int i=0;i<fieldNames.size();i++){
			if(((String)fieldNames.get(i)).equals(fieldName))
				return (String)fieldChinaNames.get(i);
		}
		return "";
	}
	
}
