package com.dalralin.backup.server.om.query;

/**
 * The comparison of a query condition, as written in JPQL.
 */
public enum QueryComparisonOperator {
	EQUAL("="),
	NOT_EQUAL("<>"),
	GREATER_THAN(">"),
	LESS_THAN_OR_EQUAL("<="),
	LIKE("LIKE"),
	NOT_LIKE("NOT LIKE"),
	/**
	 * IN and NOT IN take a list of values on the right-hand side, not a single value.
	 */
	IN("IN"),
	NOT_IN("NOT IN");

	private final String queryText;

	private QueryComparisonOperator(String queryText) {
		this.queryText = queryText;
	}

	public String getQueryText() {
		return queryText;
	}
}
