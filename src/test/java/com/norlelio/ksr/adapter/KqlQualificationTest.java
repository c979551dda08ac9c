/*
 * Checks the exact AR qualification strings ArsQualificationParser builds from KQL expressions
 * over Attribute, with each attribute replaced by the field id ArsModelMetadata gives it, and the
 * KQL text Query renders from the same clauses. Each test builds expressions with Clause and the
 * attribute helpers and compares whole strings, so spacing, parentheses and quoting are all fixed
 * by these tests.
 */
package com.norlelio.ksr.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.norlelio.kql.Clause;
import com.norlelio.kql.Expression;
import com.norlelio.kql.Query;
import com.norlelio.ksr.models.Attribute;

import java.util.Arrays;

import org.junit.Test;

/**
 * KQL expressions and queries, as the adapter builds them from model fields, turned into AR
 * qualifications by ArsQualificationParser.
 */
public class KqlQualificationTest {
    private static String qualification(Expression expression) {
        return ArsQualificationParser.buildQualification(ArsModelMetadata.getMetadata(Attribute.class), expression);
    }

    @Test
    public void comparisonsUseFieldIdsAndQuotedValues() {
        assertEquals("'710000078' == \"KS123\"", qualification(Attribute.PARENT_ID.equalTo("KS123")));
        // String values are double-quoted with an embedded quote doubled, so a"b becomes "a""b"; a
        // null value becomes $NULL$ without quotes.
        assertEquals("'710000073' != \"a\"\"b\"", qualification(Attribute.VALUE.notEqualTo("a\"b")));
        assertEquals("'179' == $NULL$", qualification(Attribute.INSTANCE_ID.equalTo(null)));
        // A timestamp on CREATED_AT is compared as epoch seconds: 2000-01-01T00:00:00Z is
        // 946684800.
        assertEquals("'3' > 946684800",
            qualification(new Expression(Expression.Type.GREATER_THAN, Attribute.CREATED_AT, "2000-01-01T00:00:00Z")));
    }

    @Test
    public void patternsBecomeLikes() {
        // startsWith, endsWith and like all become LIKE, with % placed after, before, or on both
        // sides of the value.
        assertEquals("'710000073' LIKE \"abc%\"", qualification(Attribute.VALUE.startsWith("abc")));
        assertEquals("'710000073' LIKE \"%abc\"", qualification(Attribute.VALUE.endsWith("abc")));
        assertEquals("'710000073' LIKE \"%abc%\"", qualification(Attribute.VALUE.like("abc")));
    }

    @Test
    public void logicalOperatorsNestAndInBecomesOr() {
        Expression expression = Clause.and(
            Attribute.PARENT_ID.equalTo("P"),
            Clause.not(Attribute.STATUS.in(Arrays.asList("Delete", "Inactive"))));
        assertEquals(Expression.Type.AND, expression.getType());
        assertEquals(2, expression.getOperands().size());
        // IN expands to one equality per value joined by OR, NOT wraps that group, and each
        // compound part is parenthesised.
        assertEquals("('710000078' == \"P\" AND NOT(('7' == \"Delete\" OR '7' == \"Inactive\")))",
            qualification(expression));

        // One value gives a plain comparison; a single segment is not wrapped.
        assertEquals("'7' == \"Active\"", qualification(Attribute.STATUS.in("Active")));
        Expression single = Attribute.VALUE.equalTo("x");
        // Clause.or with a single operand returns that operand itself rather than a new node.
        assertSame(single, Clause.or(single));
    }

    @Test
    public void queryCollectsClausesAndRendersKql() {
        Expression expression = Clause.and(Attribute.PARENT_ID.equalTo("P"), Attribute.VALUE.like("v"));
        Query query = new Query(expression, Clause.orderBy(Attribute.VALUE.descending), Clause.limit(10),
            Clause.offset(20));
        assertSame(expression, query.getExpression());
        assertEquals(Integer.valueOf(10), query.getLimit());
        assertEquals(Integer.valueOf(20), query.getOffset());
        assertEquals(1, query.getOrder().size());
        assertTrue(query.getOrder().get(0).isDescending());
        // Unlike the qualification, the KQL text uses attribute names, and order, limit and offset
        // follow the expression in that order.
        assertEquals("(parentId = \"P\" AND value LIKE \"v\") ORDER BY value desc LIMIT 10 OFFSET 20",
            query.toString());
        // Four clauses: the expression plus order, limit and offset.
        assertEquals(4, query.getClauses().length);

        // A Query built with no clauses has no expression.
        assertFalse(new Query().hasExpression());
        assertEquals("status IN (\"a\", \"b\")", Attribute.STATUS.in("a", "b").toString());
    }
}
