package com.dalralin.backup.server.om.query;

/**
 * The direction of a query's ORDER BY.
 */
public enum QueryOrderByType {
	/**
	 * ASC is also JPQL's default order when no direction is written.
	 */
	ASC("ASC"),
	DESC("DESC");

	private final String queryText;

	private QueryOrderByType(String queryText) {
		this.queryText = queryText;
	}

	public String getQueryText() {
		return queryText;
	}
}
