/*
 * Builds a flat vertical bar chart PNG from the report rows held in the session and returns the
 * saved file name. Rows come from index 0 of the session attribute "ArrayList". Each
 * comma-separated measure becomes a series labelled through getFieldName, and each row becomes a
 * category keyed by its fxjd_ value, with filler and total rows left out. Values ending in % are
 * turned into fractions before plotting.
 */
package chart;

import com.valbetro.qo.util.MyHashMap;

import java.awt.Color;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.servlet.ServletUtilities;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * <p>
 * <b>描述</b> : 生成柱状分析，去除"合计"和"所占百分比"行
 * </p>
 */
public class BarChartBuilder implements ChartBuilder {

	HttpServletRequest request = null;
	static Logger logger = Logger.getLogger(BarChartBuilder.class.getName());
	
	public BarChartBuilder(HttpServletRequest request) {
		this.request = request;
	}

	public String build() throws Exception{

		JFreeChart chart = null;
		String chartKeyId="fxjd_";
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		ArrayList al=new ArrayList();
		String measures=request.getParameter("measures");
		// A missing or empty measures parameter is rejected before the session is read.
		if(measures==null||measures.length()==0)
			throw new Exception("无分析项");
		
		String [] files=measures.split(",");
		for(int i=0;i<files.length;i++){
			al.add(files[i]);
		}
		
		logger.debug("BarChartBuilder:getFileName:"+files );
		
		ArrayList totalAL = (ArrayList)request.getSession().getAttribute("ArrayList");
		ArrayList alist=(ArrayList)totalAL.get(0);
		// An empty row list yields an empty string and no image.
		if(alist.size()==0)return "";
		
		for(int i=0;i<al.size();i++){
			String field=(String)al.get(i);
			for(int j=0;j<alist.size();j++){
				MyHashMap rmap=(MyHashMap)alist.get(j);
				String stype=rmap.get(chartKeyId);
				// Rows typed "&nbsp;" or "__total__" are skipped; a row whose fxjd_ lookup gives
				// null makes equals throw.
				if(!stype.equals("&nbsp;")&&
						!stype.equals("__total__")){
					String svalue=rmap.get(field);
					if(svalue.endsWith("%")){
						dataset.setValue(Double.valueOf(svalue.substring(0,svalue.indexOf("%"))).doubleValue()/100,
								getFieldName(field), stype);
					}else{
						// The series key is the display label, so two measures with the same label
						// share one series. This includes two unmatched measures, which both get
						// the label "". For the same row, the later measure's value overwrites the
						// earlier one.
						dataset.setValue(Double.valueOf(svalue), getFieldName(field), stype);
					}
				}
			}
		}

		chart = ChartFactory.createBarChart(
				"柱状图分析", // chart title
				"分析项", // domain axis label
				"分析值", // range axis label
				dataset, // data
				PlotOrientation.VERTICAL, // orientation
				true, // include legend
				true, // include tooltips
				false // urls
				);

		chart.setBackgroundPaint(new Color(230, 237, 249));

		// 后期处理
		final CategoryPlot plot = chart.getCategoryPlot();
		plot.setBackgroundPaint(new Color(230, 237, 249));

		// White gridlines on both axes, drawn against the pale blue plot background.
		plot.setDomainGridlinePaint(Color.WHITE);
		plot.setRangeGridlinePaint(Color.WHITE);
		// 设置标签
		final CategoryAxis domainAxis = plot.getDomainAxis();
        domainAxis.setCategoryLabelPositions(
            CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 8.0)  //项目标签倾斜显示
        );

		// Shows each bar's value as an item label.
		plot.getRenderer().setItemLabelsVisible(true);

		final NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
		// Whole-number ticks, with 15% of the range as padding above and below.
		rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		rangeAxis.setUpperMargin(0.15);   //设置坐标轴上下边距 
        rangeAxis.setLowerMargin(0.15); 

		return ServletUtilities.saveChartAsPNG(chart, 700, 300, request.getSession());
	}
	
	/**
	 * 根据字段名取中文名称，找不到时返回空串
	 */
	public String getFieldName(String fieldName){
		// Linear search of the parallel Field_AL and Field_Name_AL lists, run once for every
		// measure and row pair in build.
		ArrayList fieldNames=(ArrayList)request.getSession().getAttribute("Field_AL");
		ArrayList fieldChinaNames=(ArrayList)request.getSession().getAttribute("Field_Name_AL");
		for(int i=0;i<fieldNames.size();i++){
			if(((String)fieldNames.get(i)).equals(fieldName))
				return (String)fieldChinaNames.get(i);
		}
		return "";
	}
}
