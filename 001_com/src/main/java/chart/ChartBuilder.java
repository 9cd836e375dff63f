package chart;

/**
 * <p>
 * <b>描述</b> : 图形生产器。
 * </p>
 */
public interface ChartBuilder {
	/**
	 * Returns the file name under which the PNG was stored in the session, or an empty string when
	 * there are no rows to plot.
	 */
	public String build() throws Exception;
}
