package uk.co.weltevik.minerva.guicomponents.sensitivityanalysis;

/**
 * What a sensitivity analysis reports: the outputs (tables, response (ROC) charts, tornados, heat
 * map), the summary statistics of a continuous target and the percentiles in percent (those of
 * the target statistics, and those of a continuous source's range that its tornado bars span).
 */
public class SensitivityAnalysisSettings {

	public boolean outputTables = true;
	public boolean outputROC = false;
	public boolean outputTornados = true;
	public boolean outputHeatMap = false;

	public boolean displayMean = true;
	public boolean displayMedian = false;
	public boolean displayVariance = false;
	public boolean displaySD = false;
	public boolean displayUpperPercentile = false;
	public boolean displayLowerPercentile = false;

	/**
	 * These are percents, so 75 and 25 give the upper and lower quartiles of the target.
	 */
	public double upperPercentile = 75;
	public double lowerPercentile = 25;
	/**
	 * 100 and 0 make a continuous source's tornado bar span its whole range.
	 */
	public double upperPercentileTornado = 100;
	public double lowerPercentileTornado = 0;

	@Override
	public String toString() {
		return "tables=" + outputTables + ", response=" + outputROC + ", tornados=" + outputTornados + ", heat map=" + outputHeatMap
				+ ", mean=" + displayMean + ", median=" + displayMedian + ", variance=" + displayVariance + ", sd=" + displaySD
				+ ", percentiles " + lowerPercentile + "-" + upperPercentile + " (shown: " + displayLowerPercentile + "/"
				+ displayUpperPercentile + "), tornado percentiles " + lowerPercentileTornado + "-" + upperPercentileTornado;
	}
}
