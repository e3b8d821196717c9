/*
 * Builds one SELECT query string over a single entity class aliased x. It combines an optional
 * aggregate, an ordered set of QueryParameter conditions joined by one logical operator, and an
 * optional ORDER BY property. Setters and addQueryParameter only store state, and getQueryText
 * reads all of it at once, so every piece must be set before that call.
 */
package com.dalralin.backup.server.om.query;

import com.dalralin.backup.server.om.entity.BaseEntity;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class SelectQueryBuilder {
    private QueryAggregator aggregator;
    private QueryLogicalOperator logicalOperator;
    private Class<? extends BaseEntity<?>> queryClass;
    /**
     * Keeps insertion order, so conditions appear in the WHERE clause in the order they were
     * added. QueryParameter does not override equals, so only the same instance added twice is
     * collapsed.
     */
    private LinkedHashSet<QueryParameter<?>> parameters = new LinkedHashSet<QueryParameter<?>>();
    private String orderByProperty;
    private QueryOrderByType orderByType;

    public SelectQueryBuilder(Class<? extends BaseEntity<?>> queryClass) {
        this.queryClass = queryClass;
    }

    public QueryAggregator getAggregator() {
        return aggregator;
    }

    public void setAggregator(QueryAggregator aggregator) {
        this.aggregator = aggregator;
    }

    public QueryLogicalOperator getLogicalOperator() {
        return logicalOperator;
    }

    public void setLogicalOperator(QueryLogicalOperator logicalOperator) {
        this.logicalOperator = logicalOperator;
    }

    public Class<? extends BaseEntity<?>> getQueryClass() {
        return queryClass;
    }

    public void setQueryClass(Class<? extends BaseEntity<?>> queryClass) {
        this.queryClass = queryClass;
    }


    public void addQueryParameter(QueryParameter<?> queryParameter) {
        this.parameters.add(queryParameter);
    }

    public Set<QueryParameter<?>> getQueryParameters() {
        return Collections.unmodifiableSet(parameters);
    }

    public String getOrderByProperty() {
        return orderByProperty;
    }

    public void setOrderByProperty(String orderByProperty) {
        this.orderByProperty = orderByProperty;
    }

    public QueryOrderByType getOrderByType() {
        return orderByType;
    }

    public void setOrderByType(QueryOrderByType orderByType) {
        this.orderByType = orderByType;
    }

    public String getQueryText() {
        StringBuffer query = new StringBuffer("SELECT ");

        String className = queryClass.getName();
        // Keeps the part after the last dot, so com.example.Agent becomes Agent for the FROM
        // clause.
        String classNameWithoutPackage = className.substring(className.lastIndexOf(".") + 1);

        if (aggregator != null) {
            // COUNT counts rows with (*); any other aggregate is applied to the alias, giving for
            // example SELECT <text>(x) FROM Agent AS x.
            if (aggregator == QueryAggregator.COUNT) {
                query.append(aggregator.getQueryText()).append("(*) ");
            } else {
                query.append(aggregator.getQueryText()).append("(x) ");
            }
        } else {
            query.append("x ");
        }

        query.append("FROM ").append(classNameWithoutPackage).append(" AS x");


        if (!this.parameters.isEmpty()) {
            query.append(" WHERE ");

            Iterator<QueryParameter<?>> i = this.parameters.iterator();
            while (i.hasNext()) {
                QueryParameter<?> parameter = i.next();
                // Each parameter renders with its default alias x, which matches the alias
                // declared in the FROM clause above.
                query.append(parameter.getQueryText());
                if (i.hasNext()) {
                    // The logical operator is read only between conditions, so it must be set
                    // whenever two or more parameters were added; with a single parameter it may
                    // stay null.
                    query.append(" ").append(logicalOperator.getQueryText()).append(" ");
                }
            }

        }

        if (orderByProperty != null) {
            // The property is appended as given after x.; the sort direction is added only when
            // orderByType is set.
            query.append(" ORDER BY x.").append(orderByProperty);

            if (orderByType != null) {
                query.append(" ").append(orderByType.getQueryText());
            }


        }

        return query.toString();
    }


}
