/*
 * Holds one condition of a WHERE clause (an entity attribute, a named parameter, the value to
 * bind, a comparison operator and a case flag) and renders it as query text. Rendering checks the
 * value against the operator and throws PersistenceException when they do not fit. The value
 * itself is never written into the text; only :parameterName appears, so the caller binds the
 * value under that name.
 */
package com.dalralin.backup.server.om.query;

import java.util.Collection;

import javax.persistence.PersistenceException;

public class QueryParameter<T> {
	private String attributeName;
	private String parameterName;
	private T value;
	private QueryComparisonOperator comparisonOperator;

	/**
	 * When true, both sides of the comparison are wrapped in lower(), so the match ignores case.
	 */
	private Boolean ignoreCase = false;

	public QueryParameter(String attributeName, String parameterName, T value, QueryComparisonOperator comparisonOperator, Boolean ignoreCase) {
		this(attributeName, parameterName, value, comparisonOperator);
		this.ignoreCase = ignoreCase;
	}

	public QueryParameter(String attributeName, String parameterName, T value, QueryComparisonOperator comparisonOperator) {
		this.attributeName = attributeName;
		this.parameterName = parameterName;
		this.value = value;
		this.comparisonOperator = comparisonOperator;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}

	public QueryComparisonOperator getComparisonOperator() {
		return comparisonOperator;
	}

	public void setComparisonOperator(QueryComparisonOperator comparisonOperator) {
		this.comparisonOperator = comparisonOperator;
	}

	public String getParameterName() {
		return parameterName;
	}

	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	/**
	 * Uses alias x, which is the alias SelectQueryBuilder declares in its FROM clause.
	 */
	public String getQueryText() {
		return getQueryText("x");
	}

	public String getQueryText(String queryAlias) {
		StringBuilder builder = new StringBuilder();

		// A null value also fails here, because null is not an instance of String. So ignoreCase
		// cannot be combined with the IS NULL forms, nor with IN and NOT_IN, whose values are
		// Collections.
		if(ignoreCase && !(value instanceof String)) {
			throw new PersistenceException("Case sensitivity is only valid for Strings.");
		}

		if(ignoreCase) {
			builder.append("lower(");
		}
		
		builder.append(queryAlias).append(".").append(attributeName);
		
		if(ignoreCase) {
			builder.append(")");
		}
		
		builder.append(" ");
		// A null value is rendered without a parameter: EQUAL gives "x.name IS NULL", NOT_EQUAL
		// gives "x.name IS NOT NULL", and every other operator throws.
		if(value == null) {
			if(comparisonOperator == QueryComparisonOperator.EQUAL) {
				builder.append("IS NULL");
			} else if(comparisonOperator == QueryComparisonOperator.NOT_EQUAL) {
				builder.append("IS NOT NULL");
			} else {
				throw new PersistenceException("EQUAL or NOT_EQUAL comparison operators must be used with null values");
			}
		} else {
			
			if(comparisonOperator == QueryComparisonOperator.IN || comparisonOperator == QueryComparisonOperator.NOT_IN) {
				if(value instanceof Collection) {
					// For attribute status and parameter s this yields x.status, then the operator
					// text, then (:s); the bound Collection supplies the list.
					builder.append(comparisonOperator.getQueryText()).append(" (");
					builder.append(":").append(parameterName);
					builder.append(")");
				} else {
					throw new PersistenceException("IN and NOT_IN comparison operators are only valid for Collections.");
				}
			} else if((comparisonOperator == QueryComparisonOperator.LIKE || comparisonOperator == QueryComparisonOperator.NOT_LIKE) && !(value instanceof String)) {
				throw new PersistenceException("LIKE AND NOT_LIKE comparison operators are only valid for Strings.");
			} else {
				
				builder.append(comparisonOperator.getQueryText()).append(" ");
				
				// The parameter is wrapped in lower() as well, so both sides share the same case:
				// for example, lower(x.name), then the operator text, then lower(:n).
				if(ignoreCase) {
					builder.append("lower(");
				}
				
				builder.append(":").append(parameterName);
				
				if(ignoreCase) {
					builder.append(")");
				}
				
			}
		}
		return builder.toString();
	}
}
