/*
 * Holds the parts of one query (a filter expression, sort items, limit and offset) and converts
 * between that form and a list of Clause objects. The constructor sorts incoming clauses into
 * fields by their runtime type, getClauses builds new clauses from those fields, and toString
 * renders the query as text. Setters return this for chaining, and addExpression ANDs new filters
 * onto any existing one.
 */
package com.norlelio.kql;

import com.norlelio.kql.modeling.Field;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A query is a top-level structure that represents a KQL request.  It
 * aggregates the expression, limit, offset, and order clauses together.
 */
public class Query {
    private Expression expression;
    private List<Field.SortItem> order;
    private Integer limit;
    private Integer offset;

    /**
     * Creates a query using the provided operation clauses.
     */
    public Query(Clause ... operations) {
        // Clauses are read in order, so a later clause of the same kind replaces an earlier one;
        // with no clauses, every part stays null.
        for (Clause operation : operations) {
            if (operation instanceof Expression) {
                expression = (Expression)operation;
            } else if (operation instanceof Limit) {
                limit = ((Limit)operation).getLimit();
            } else if (operation instanceof Offset) {
                offset = ((Offset)operation).getOffset();
            } else if (operation instanceof Order) {
                order = ((Order)operation).getSortItems();
            } else {
                // Only Expression, Limit, Offset and Order are accepted, and any other Clause
                // subtype fails here.
                throw new RuntimeException("Unexpected operation type: " + operation.getClass().getName());
            }
        }
    }
    
    /**
     * Gets this query in the array of individual clause objects.
     */
    public Clause[] getClauses() {
        List<Clause> results = new ArrayList<Clause>();
        if (expression != null) {
            results.add(expression);
        }
        // An empty order list is left out, so it never yields an empty Order clause.
        if (order != null && !order.isEmpty()) {
            Field.SortItem[] sortItems = order.toArray(new Field.SortItem[0]);
            results.add(new Order(sortItems));
        }
        if (limit != null) {
            results.add(new Limit(limit));
        }
        if (offset != null) {
            results.add(new Offset(offset));
        }
        return results.toArray(new Clause[results.size()]);
    }
    
    @Override
    public Query clone() {
        // The clone shares the same expression object and order list, so a change to that list
        // shows in both queries.
        Query clone = new Query();
        clone.setExpression(this.expression);
        clone.setOrder(this.order);
        clone.setLimit(this.limit);
        clone.setOffset(this.offset);
        return clone;
    }
    
    public Expression getExpression() {
        return this.expression;
    }

    public boolean hasExpression() {
        // A query whose expression has no operands counts as having none, so toString leaves it
        // out.
        return this.expression != null && !this.expression.getOperands().isEmpty(); 
    }
    
    public void setExpression(Expression expression) {
        this.expression = expression;
    }

    public void addExpression(Expression expression) {
        if (this.expression == null) {
            this.expression = expression;
        } else {
            // Repeated calls nest: adding c after a and b gives an AND whose operands are (a AND
            // b) and c.
            this.expression = Clause.and(this.expression, expression);
        }
    }

    public Integer getLimit() {
        return limit;
    }

    public boolean hasLimit() {
        return this.limit != null;
    }

    public Query setLimit(Integer limit) {
        this.limit = limit;
        return this;
    }

    public Integer getOffset() {
        return this.offset;
    }

    public boolean hasOffset() {
        return this.offset != null;
    }
    
    public Query setOffset(Integer offset) {
        this.offset = offset;
        return this;
    }

    public List<Field.SortItem> getOrder() {
        return this.order;
    }

    public boolean hasOrder() {
        // An empty list still counts as an order here, unlike in getClauses.
        return this.order != null;
    }
    
    public Query setOrder(List<Field.SortItem> order) {
        this.order = order;
        return this;
    }
    
    @Override
    public String toString() {
        // Example: with no expression, name ascending, limit 10 and offset 20, the result is "
        // ORDER BY name asc LIMIT 10 OFFSET 20", leading space included, because each later part
        // adds its own space.
        StringBuilder buffer = new StringBuilder();
        if (hasExpression()) {
            buffer.append(this.getExpression().toString());
        }
        if (hasOrder()) {
            ArrayList<String> items = new ArrayList<String>();
            for (Field.SortItem item : this.getOrder()) {
                items.add(item.getField().getName()+" "+(item.isAscending() ? "asc" : "desc"));
            }
            buffer.append(" ORDER BY ").append(StringUtils.join(items,", "));
        }
        if (hasLimit()) {
            buffer.append(" LIMIT ").append(this.getLimit());
        }
        if (hasOffset()) {
            buffer.append(" OFFSET ").append(this.getOffset());
        }
        return buffer.toString();
    }
}
