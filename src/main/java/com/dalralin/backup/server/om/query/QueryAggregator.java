package com.dalralin.backup.server.om.query;

/**
 * The aggregate function a query selects; SelectQueryBuilder writes COUNT(*) and the others as NAME(x).
 */
public enum QueryAggregator {
	/**
	 * Each constant's text is its own name; it is the function name placed in the query.
	 */
	COUNT("COUNT"),
	SUM("SUM"),
	AVG("AVG"),
	MIN("MIN"),
	MAX("MAX");

	private final String queryText;

	private QueryAggregator(String queryText) {
		this.queryText = queryText;
	}

	public String getQueryText() {
		return queryText;
	}
}
