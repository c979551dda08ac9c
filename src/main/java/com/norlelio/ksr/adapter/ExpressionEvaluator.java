/*
 * Decides whether one model matches a query expression tree by walking it recursively. AND, OR and
 * NOT recurse into their operand expressions and stop early once the answer is known; IN is turned
 * into one equality test per listed value; the three pattern types compare a string attribute of
 * the model with a literal; the remaining types replace any Field operand with the model's
 * attribute value before comparing. A type that no branch assigns a result for ends in a
 * RuntimeException.
 */
package com.norlelio.ksr.adapter;

import com.norlelio.kql.Expression;
import com.norlelio.kql.modeling.Field;

import java.util.LinkedHashSet;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;

public class ExpressionEvaluator {
    /**
     * The pattern types share operand checks and attribute lookup, so membership in this set sends
     * all three into one branch.
     */
    private static final LinkedHashSet<Expression.Type> PATTERN_OPERATIONS = new LinkedHashSet<Expression.Type>() {{
        add(Expression.Type.ENDS_WITH);
        add(Expression.Type.LIKE);
        add(Expression.Type.STARTS_WITH);
    }};
    
    public static boolean evaluate(ArsModel model, Expression expression) {
        // The result stays null until a branch assigns it, which lets the check at the end spot
        // types that no branch handled.
        Boolean result = null;

        if (Expression.Type.AND == expression.getType()) {
            // AND starts true and stops at the first false operand, so an empty operand list
            // yields true; each operand is cast to Expression, so a non-expression operand fails
            // with ClassCastException.
            result = true;
            for (Object operand : expression.getOperands()) {
                if (!evaluate(model, (Expression) operand)) {
                    result = false;
                    break;
                }
            }
        } else if (Expression.Type.OR == expression.getType()) {
            // OR starts false and stops at the first true operand, so an empty operand list yields
            // false.
            result = false;
            for (Object operand : expression.getOperands()) {
                if (evaluate(model, (Expression) operand)) {
                    result = true;
                    break;
                }
            }
        } else if (Expression.Type.NOT == expression.getType()) {
            result = !evaluate(model, (Expression) expression.getFirstOperand());
        } else if (Expression.Type.IN == expression.getType()) {
            // For example, field IN [a, b] is tested as field = a and then field = b, stopping at
            // the first match; an empty array yields false.
            Field field = (Field) expression.getFirstOperand();

            result = false;
            for (Object value : (Object[]) expression.getSecondOperand()) {
                if (evaluate(model, field.equalTo(value))) {
                    result = true;
                    break;
                }
            }
        } else if (PATTERN_OPERATIONS.contains(expression.getType())) {
            // Verify that the first operator is a field
            if (!(expression.getFirstOperand() instanceof Field)) {
                throw new RuntimeException("The '"+expression.getType().toString()+"' operation requires a field for the first operator.");
            }

            // Verify that the second operator is a string
            if (!(expression.getSecondOperand() instanceof String)) {
                throw new RuntimeException("The '"+expression.getType().toString()+"' operation requires a string for the second operator.");
            }

            // Pull out the expression's operands
            Field field = (Field) expression.getFirstOperand();
            String pattern = (String) expression.getSecondOperand();

            // Get the value of the specified field from the model
            Object value = model.getModelAttribute(field);

            // Check for a match
            if (Expression.Type.ENDS_WITH == expression.getType()) {
                // A null or non-string attribute value never matches any of the three pattern
                // types.
                result = value instanceof String && ((String) value).endsWith(pattern);
            } else if (Expression.Type.LIKE == expression.getType()) {
                // This is a plain substring test: Pattern.quote makes every character of the
                // pattern literal, so characters such as % are matched as themselves, and (?s)
                // lets the dots cross line breaks, so "ab\ncd" matches the pattern "cd".
                result = value instanceof String && ((String) value).matches("(?s).*"+Pattern.quote(pattern)+".*");
            } else if (Expression.Type.STARTS_WITH == expression.getType()) {
                result = value instanceof String && ((String) value).startsWith(pattern);
            }
        } else {
            // Determine the value of the first operand.
            Object firstOperand = (expression.getFirstOperand() instanceof Field) ?
                model.getModelAttribute((Field) expression.getFirstOperand()) :
                expression.getFirstOperand();

            // Determine the value of the second operand.
            Object secondOperand = (expression.getSecondOperand() instanceof Field) ?
                model.getModelAttribute((Field) expression.getSecondOperand()) :
                expression.getSecondOperand();

            // Perform the operation
            if (Expression.Type.EQUAL_TO == expression.getType()) {
                // ObjectUtils.equals treats two nulls as equal and null against a value as
                // unequal; when both operands are fields, two attributes of the same model are
                // compared.
                result = ObjectUtils.equals(firstOperand, secondOperand);
            } else if (Expression.Type.GREATER_THAN == expression.getType()) {
                throw new UnsupportedOperationException("Not implemented.");
            } else if (Expression.Type.GREATER_THAN_OR_EQUAL_TO == expression.getType()) {
                throw new UnsupportedOperationException("Not implemented.");
            } else if (Expression.Type.LESS_THAN == expression.getType()) {
                throw new UnsupportedOperationException("Not implemented.");
            } else if (Expression.Type.LESS_THAN_OR_EQUAL_TO == expression.getType()) {
                throw new UnsupportedOperationException("Not implemented.");
            } else if (Expression.Type.NOT_EQUAL_TO == expression.getType()) {
                result = ObjectUtils.notEqual(firstOperand, secondOperand);
            }
        }

        // Only reached with a null result when the expression type matched none of the branches
        // above.
        if (result == null) {
            throw new RuntimeException("Unexpected expression: "+expression.toString());
        }

        return result;
    }
}
