/*
 * Builds a vertical 3D bar chart PNG from the report rows held in the HTTP session and returns the
 * saved chart's file name. build reads the comma-separated measures parameter and takes the row
 * list at index 0 of the session attribute "ArrayList". It adds one value for each measure and
 * row, using the measure's label from getFieldName as the series and the row's fxjd_ value as the
 * category. Filler and total rows are skipped, and the styled chart is written at 700 by 300
 * pixels.
 */
package chart;

import com.valbetro.qo.util.MyHashMap;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardCategoryLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.servlet.ServletUtilities;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * <p>
 * <b>描述</b> : 生成3D图型，去除"合计"和"所占百分比"行。
 * </p>
 */
public class BarChart3DBuilder implements ChartBuilder {

	/**
	 * Set once by the constructor; gives both the measures parameter and the session that holds
	 * the rows and the field label lists.
	 */
	HttpServletRequest request = null;
	static Logger logger = Logger.getLogger(BarChart3DBuilder.class.getName());
	public BarChart3DBuilder(HttpServletRequest request) {
		this.request = request;
	}

	public String build()throws Exception {

		JFreeChart chart = null;
		String chartKeyId="fxjd_";
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		ArrayList al=new ArrayList();
		String measures=request.getParameter("measures");
		if(measures==null||measures.length()==0)
			throw new Exception("无分析项");
		
		// split keeps empty tokens between commas, so "a,,b" yields a measure named "" that is
		// looked up like any other.
		String [] files=measures.split(",");
		for(int i=0;i<files.length;i++){
			al.add(files[i]);
		}
		
		logger.debug("BarChart3DBuilder:getFileName:"+files );
		
		ArrayList totalAL = (ArrayList)request.getSession().getAttribute("ArrayList");
		ArrayList alist=(ArrayList)totalAL.get(0);
		// With no rows the method returns an empty string instead of a file name, and no chart is
		// created.
		if(alist.size()==0)return "";
		
		for(int i=0;i<al.size();i++){
			String field=(String)al.get(i);
			for(int j=0;j<alist.size();j++){
				MyHashMap rmap=(MyHashMap)alist.get(j);
				String stype=rmap.get(chartKeyId);
				if(!stype.equals("&nbsp;")&&
						!stype.equals("__total__")){
					String svalue=rmap.get(field);
					// Percent strings are scaled to fractions: "12.5%" parses as 12.5 and is
					// stored as 0.125. Other values such as "3" are stored as 3.0, and a
					// non-numeric value throws NumberFormatException.
					if(svalue.endsWith("%")){
						dataset.setValue(Double.valueOf(svalue.substring(0,svalue.indexOf("%"))).doubleValue()/100,
								getFieldName(field), stype);
					}else{
						dataset.setValue(Double.valueOf(svalue), getFieldName(field), stype);
					}
				}
			}
		}

		chart = ChartFactory.createBarChart3D(
				"3D柱状图分析", // chart title
				"分析项", // domain axis label
				"分析值", // range axis label
				dataset, // data
				PlotOrientation.VERTICAL, // orientation
				true, // include legend
				true, // include tooltips
				false // urls
				);

		chart.setBackgroundPaint(new Color(230, 237, 249));

		final CategoryPlot plot = chart.getCategoryPlot();
		 
		plot.setBackgroundPaint(new Color(230, 237, 249));

		plot.setForegroundAlpha(0.5f);

		// 设置竖轴的标签
		final NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
		// Ticks fall on whole numbers, and the two margins below add 15% of the data range above
		// and below the bars.
		rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		rangeAxis.setUpperMargin(0.15);   //设置坐标轴上下边距 
		rangeAxis.setLowerMargin(0.15); 

		final BarRenderer renderer = (BarRenderer) plot.getRenderer();
		renderer.setDrawBarOutline(false); //无边框
		// 显示每个柱的数值，并修改该数值的字体属性
		renderer.setLabelGenerator(new StandardCategoryLabelGenerator());
		renderer.setItemLabelFont(new Font("黑体", Font.PLAIN, 12));
		renderer.setItemLabelsVisible(true);
		
		// 设置横坐标轴
		final CategoryAxis domainAxis = plot.getDomainAxis();
        // PI / 8 rotates each category label upward by 22.5 degrees.
        domainAxis.setCategoryLabelPositions(
            CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 8.0)  //项目标签倾斜显示
        );
		// Lets a category label span up to five times the width of its category.
		domainAxis.setMaxCategoryLabelWidthRatio(5.0f);  //分类标签最大宽度

		return ServletUtilities.saveChartAsPNG(chart, 700, 300, request.getSession());
	}
	
	/**
	 * 根据字段名取中文名称，找不到时返回空串
	 */
	public String getFieldName(String fieldName){
		// Field_AL and Field_Name_AL are parallel lists: the label is taken from the same index as
		// the first matching field name, so a match at index 2 returns the label at index 2.
		ArrayList fieldNames=(ArrayList)request.getSession().getAttribute("Field_AL");
		ArrayList fieldChinaNames=(ArrayList)request.getSession().getAttribute("Field_Name_AL");
		for(int i=0;i<fieldNames.size();i++){
			if(((String)fieldNames.get(i)).equals(fieldName))
				return (String)fieldChinaNames.get(i);
		}
		return "";
	}
}
