/*
 * Builds a line chart PNG from the report rows held in the session and returns the saved file
 * name. Each comma-separated measure becomes one line, labelled through getFieldName, with a point
 * for each row keyed by the row's fxjd_ value. Filler and total rows are skipped, and percent
 * values become fractions. After the chart is created, the legend, plot, axes and renderer are
 * styled, and the first three lines get distinct dash patterns.
 */
package chart;

import com.valbetro.qo.util.MyHashMap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardLegend;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.servlet.ServletUtilities;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * <p>
 * <b>描述</b> : 生成一个线形图，去掉"合计"和"所占百分比"行
 * </p>
 */
public class LineChartBuilder implements ChartBuilder {

	HttpServletRequest request = null;
	static Logger logger = Logger.getLogger(LineChartBuilder.class.getName());
	
	public LineChartBuilder(HttpServletRequest request) {
		this.request = request;
	}

	public String build() throws Exception{

		JFreeChart chart = null;
		String chartKeyId="fxjd_";
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		ArrayList al=new ArrayList();
		String measures=request.getParameter("measures");
		if(measures==null||measures.length()==0)
			throw new Exception("无分析项");
		
		// The order of the measures sets the series order, and so decides which measure gets which
		// of the three dash patterns set below.
		String [] files=measures.split(",");
		for(int i=0;i<files.length;i++){
			al.add(files[i]);
		}
		
		logger.debug("LineChartBuilder:getFileName:"+files );
		
		ArrayList totalAL = (ArrayList)request.getSession().getAttribute("ArrayList");
		ArrayList alist=(ArrayList)totalAL.get(0);
		// Returns "" and draws no chart when the first row list is empty.
		if(alist.size()==0)return "";
		
		for(int i=0;i<al.size();i++){
			String field=(String)al.get(i);
			for(int j=0;j<alist.size();j++){
				MyHashMap rmap=(MyHashMap)alist.get(j);
				String stype=rmap.get(chartKeyId);
				// Rows whose type is "&nbsp;" or "__total__" are skipped so filler and total rows
				// are not plotted; a row without the type key throws.
				if(!stype.equals("&nbsp;")&&!stype.equals("__total__")){
					String svalue=rmap.get(field);
					if(svalue.endsWith("%")){
						// Example: "40%" is stored as 0.4. The substring cut ends at the first %,
						// so only the text before it is parsed.
						dataset.setValue(Double.valueOf(svalue.substring(0,svalue.indexOf("%"))).doubleValue()/100, getFieldName(field), stype);
					}else{
						dataset.setValue(Double.valueOf(svalue), getFieldName(field), stype);
					}
				}
			}
		}

		chart = ChartFactory.createLineChart(
				"线图分析", // chart title
				"分析项", // domain axis label
				"分析值", // range axis label
				dataset, // data
				PlotOrientation.VERTICAL, // orientation
				true, // include legend
				true, // include tooltips
				false // urls
				);

		// The legend is cast to StandardLegend, so the chart's legend must be of that class for
		// the settings below to apply.
		StandardLegend legend = (StandardLegend) chart.getLegend();
		logger.debug("dataset legend "+legend);
		legend.setDisplaySeriesShapes(true); //数据点
		legend.setShapeScaleX(1.5);		//数据点的倍数
		legend.setShapeScaleY(1.5);
		legend.setDisplaySeriesLines(true); //设置系列中各项之间的连线

		chart.setBackgroundPaint(new Color(230, 237, 249)); //图形页面颜色

		// 后期处理
		final CategoryPlot plot = chart.getCategoryPlot();
		plot.setBackgroundPaint(new Color(230, 237, 249)); //背景框颜色
		plot.setDomainGridlinePaint(Color.WHITE);  //X网格画笔
		plot.setRangeGridlinePaint(Color.WHITE);  //Y网格画笔

		final NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
		rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits()); //设置显示刻度
		// Keeps zero inside the axis range, adds 20% of the range above the highest point, and
		// draws the tick labels vertically.
		rangeAxis.setAutoRangeIncludesZero(true);
		rangeAxis.setUpperMargin(0.20);
		rangeAxis.setVerticalTickLabels(true);

		// 设置标签
		final CategoryAxis domainAxis = plot.getDomainAxis();
        domainAxis.setCategoryLabelPositions(
            CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 8.0)   //设置域轴和距离轴的倾斜角度
        );

		LineAndShapeRenderer renderer = (LineAndShapeRenderer) plot.getRenderer();
		//在渲染器中设置线条各成员的线宽与线形
		Stroke stroke = new BasicStroke(2F, 1, 1, 1.0F, new float[] {10F, 6F},0.0F);
		renderer.setSeriesStroke(0, stroke);   //设置第一系列中的线形
		stroke = new BasicStroke(2F, 1, 1, 1.0F,new float[] {6F, 6F}, 0.0F);
		renderer.setSeriesStroke(1, stroke);    //设置第二系列中的线形
		stroke = new BasicStroke(2F, 1, 1, 1.0F,new float[] {2F, 6F}, 0.0F);
		renderer.setSeriesStroke(2, stroke);   //设置第三系列中的线形

		//显示折点数据
		renderer.setItemLabelsVisible(true);
		// Both positive and negative points use a default-constructed ItemLabelPosition for their
		// value labels.
		renderer.setPositiveItemLabelPosition(new ItemLabelPosition());
		renderer.setNegativeItemLabelPosition(new ItemLabelPosition());
		// Saves the chart at 700 by 300 pixels through the session; the returned value is the
		// generated file name.
		return ServletUtilities.saveChartAsPNG(chart, 700, 300, request.getSession());
	}
	
	/**
	 * 根据字段名取中文名称，找不到时返回空串
	 */
	public String getFieldName(String fieldName){
		// Reads the label from Field_Name_AL at the index where Field_AL first equals the field.
		// An unmatched measure gets "" as its series key.
		ArrayList fieldNames=(ArrayList)request.getSession().getAttribute("Field_AL");
		ArrayList fieldChinaNames=(ArrayList)request.getSession().getAttribute("Field_Name_AL");
		for(int i=0;i<fieldNames.size();i++){
			if(((String)fieldNames.get(i)).equals(fieldName))
				return (String)fieldChinaNames.get(i);
		}
		return "";
	}
}
