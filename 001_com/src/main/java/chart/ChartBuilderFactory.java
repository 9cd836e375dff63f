/*
 * Picks the chart builder for a request from its chart_type parameter: Pie, Line, Bar, Bar3D or
 * Pie3D, matched case-sensitively, and passes the same request to the chosen builder.
 */
package chart;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>
 * <b>描述</b> : 图形生产工厂。
 * </p>
 */
public class ChartBuilderFactory {

	HttpServletRequest request = null;

	public ChartBuilderFactory(HttpServletRequest request) {
		this.request = request;
	}

	public ChartBuilder createBuilder() {
		// chart_type must be present because equals is called on it; any other value falls through
		// to null, so callers must check the result before calling build.
		if (request.getParameter("chart_type").equals("Pie")) {
			return new PieChartBuilder(request);
		} else if (request.getParameter("chart_type").equals("Line")) {
			return new LineChartBuilder(request);
		} else if (request.getParameter("chart_type").equals("Bar")) {
			return new BarChartBuilder(request);
		} else if (request.getParameter("chart_type").equals("Bar3D")) {
			return new BarChart3DBuilder(request);
		} else if (request.getParameter("chart_type").equals("Pie3D")) {
			return new PieChart3DBuilder(request);
		}
		return null;
	}

}
