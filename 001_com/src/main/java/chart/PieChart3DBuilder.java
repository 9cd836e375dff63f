/*
 * Builds a 3D pie chart PNG for a single measure from the report rows held in the session and
 * returns the saved file name. Only the first comma-separated measure is used. Each row that is
 * not a filler or total row adds a slice keyed by its fxjd_ value, and the measure's label from
 * getFieldName is appended to the title.
 */
package chart;

import com.valbetro.qo.util.MyHashMap;

import java.awt.Color;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.servlet.ServletUtilities;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.util.Rotation;

/**
 * <p>
 * <b>描述</b> : 生成一个3D饼图，去除"合计"和"所占百分比"行。
 * </p>
 */
public class PieChart3DBuilder implements ChartBuilder {

	HttpServletRequest request = null;
	static Logger logger = Logger.getLogger(PieChart3DBuilder.class.getName());
	public PieChart3DBuilder(HttpServletRequest request) {
		this.request = request;
	}

	public String build() throws Exception{

		JFreeChart chart = null;
		DefaultPieDataset dataset = null;
		try{
			dataset = new DefaultPieDataset();
		}catch(Exception er){}
		
		ArrayList totalAL = (ArrayList)request.getSession().getAttribute("ArrayList");
		// Rows are read before the measures are checked, so an empty row list returns "" even when
		// measures is missing.
		ArrayList alist=(ArrayList)totalAL.get(0);
		
		if(alist.size()==0)return "";
		
		ArrayList al=new ArrayList();
		String measures=request.getParameter("measures");
		if(measures==null||measures.length()==0)
			throw new Exception("无分析项");
		String [] files=measures.split(",");
		for(int i=0;i<files.length;i++){
			al.add(files[i]);
		}
		logger.debug("PieChart3DBuilder:getFileName:"+files );
		
		// Only the first measure is charted; the others are split out but not read.
		String field=(String)al.get(0);
		String TypeName="fxjd_";//分析类型
		for(int j=0;j<alist.size();j++){
			MyHashMap rmap=(MyHashMap)alist.get(j);
			String stype=rmap.get(TypeName);
			if(!stype.equals("&nbsp;")&&
					!stype.equals("__total__")){
				String svalue=rmap.get(field);
				if(svalue.endsWith("%")){
					// Slices are keyed by row type, so a repeated type replaces the earlier slice
					// value. A value such as "25%" becomes 0.25.
					dataset.setValue(stype,Double.valueOf(svalue.substring(0,svalue.indexOf("%"))).doubleValue()/100);
				}else{
					dataset.setValue(stype, Double.valueOf(svalue));
				}
			}
		}
		
		// If the measure is not in Field_AL, the title ends with the bare "--" separator.
		chart = ChartFactory.createPieChart3D("3D饼图分析--"+getFieldName(field), dataset, true, true, false);

		chart.setBackgroundPaint(new Color(230, 237, 249)); //chart背景颜色

		PiePlot3D plot = (PiePlot3D) chart.getPlot();
		plot.setBackgroundPaint(new Color(230, 237, 249)); //圆饼背景颜色
		plot.setNoDataMessage("No data available");

		
		
		// The first slice starts at 270 degrees and the rest follow clockwise; the pie is drawn
		// half transparent.
		plot.setStartAngle(270);  //开始角度
		plot.setDirection(Rotation.CLOCKWISE);  //旋转方向
		plot.setForegroundAlpha(0.5f);   //透明度

		return ServletUtilities.saveChartAsPNG(chart, 700, 300, request.getSession());
	}
	
	/**
	 * 根据字段名取中文名称，找不到时返回空串
	 */
	public String getFieldName(String fieldName){
		ArrayList fieldNames=(ArrayList)request.getSession().getAttribute("Field_AL");
		ArrayList fieldChinaNames=(ArrayList)request.getSession().getAttribute("Field_Name_AL");
		for(int i=0;i<fieldNames.size();i++){
			if(((String)fieldNames.get(i)).equals(fieldName))
				return (String)fieldChinaNames.get(i);
		}
		return "";
	}
	
}
