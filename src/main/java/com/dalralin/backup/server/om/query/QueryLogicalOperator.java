package com.dalralin.backup.server.om.query;

/**
 * The operator that joins the conditions of a query.
 */
public enum QueryLogicalOperator {
	AND("AND"),
	OR("OR");

	private final String queryText;

	private QueryLogicalOperator(String queryText) {
		this.queryText = queryText;
	}

	/**
	 * This is the JPQL keyword, written between two conditions.
	 */
	public String getQueryText() {
		return queryText;
	}
}
