/*
 * Static factory methods that build query clauses: logical combinations of expressions, negation,
 * limit, offset and sort order. The combinators return a single argument unchanged, wrap two or
 * more arguments in a new node, and throw on an empty call. Callers such as Query.addExpression
 * can therefore pass any count of expressions without adding needless nesting.
 */
package com.norlelio.kql;

import com.norlelio.kql.modeling.Field;

public class Clause {
    /**
     * For example, and(a) returns a, while and(a, b) returns an AND node over both; the Object[]
     * cast passes the segments as separate operands.
     */
    public static Expression and(Expression ... segments) {
        Expression result = null;
        if (segments.length == 1) {
            result = segments[0];
        } else if (segments.length > 1) {
            result = new Expression(Expression.Type.AND,(Object[])segments);
        } else {
            throw new RuntimeException("The 'and' expression requires at least 1 subexpression.");
        }
        return result;
    }
    
    public static Expression group(Expression ... segments) {
        Expression result = null;
        if (segments.length == 1) {
            result = segments[0];
        } else if (segments.length > 1) {
            result = new Expression(Expression.Type.GROUP,(Object[])segments);
        } else {
            throw new RuntimeException("The 'and' expression requires at least 1 subexpression.");
        }
        return result;
    }

    public static Expression or(Expression ... segments) {
        Expression result = null;
        if (segments.length == 1) {
            result = segments[0];
        } else if (segments.length > 1) {
            result = new Expression(Expression.Type.OR,(Object[])segments);
        } else {
            throw new RuntimeException("The 'and' expression requires at least 1 subexpression.");
        }
        return result;
    }

    public static Expression not(Expression segment) {
        // Unlike the combinators, not wraps its argument even though it is a single expression.
        return new Expression(Expression.Type.NOT,segment);
    }

    public static Limit limit(int limit) {
        return new Limit(limit);
    }

    public static Offset offset(int offset) {
        return new Offset(offset);
    }

    public static Order orderBy(Field.SortItem ... sortItems) {
        return new Order(sortItems); 
    } 

}
