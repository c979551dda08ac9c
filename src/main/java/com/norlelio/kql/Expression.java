package com.norlelio.kql;

import com.norlelio.kql.modeling.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A filter clause: an operation type with its operands. Logical types (AND, OR, GROUP) take
 * expressions as operands and NOT takes one expression. The comparison and pattern types take a
 * Field and a value (either may be a Field, and a null value stands for NULL); IN takes a Field
 * and an Object[] of values as the second operand.
 */
public class Expression extends Clause {
    public enum Type {
        AND,
        OR,
        NOT,
        GROUP,
        IN,
        EQUAL_TO,
        NOT_EQUAL_TO,
        GREATER_THAN,
        GREATER_THAN_OR_EQUAL_TO,
        LESS_THAN,
        LESS_THAN_OR_EQUAL_TO,
        LIKE,
        STARTS_WITH,
        ENDS_WITH
    }

    private Type type;
    private List<Object> operands;

    public Expression(Type type, Object ... operands) {
        this.type = type;
        // The operands are copied into a mutable list, which getOperands returns live, so operands
        // can be added after construction.
        this.operands = new ArrayList<Object>(Arrays.asList(operands));
    }

    public Type getType() {
        return type;
    }

    public List<Object> getOperands() {
        return operands;
    }

    /**
     * Returns the first operand, or null when there is none.
     */
    public Object getFirstOperand() {
        return operands.isEmpty() ? null : operands.get(0);
    }

    /**
     * Returns the second operand, or null when there is none.
     */
    public Object getSecondOperand() {
        return (operands.size() < 2) ? null : operands.get(1);
    }

    /**
     * Renders the expression as KQL text, for example
     * {@code (name = "a" AND NOT (status IN ("x", "y")))}.
     */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        switch (type) {
            case AND:
            case OR:
            case GROUP:
                // GROUP joins its operands with AND, the same as AND does.
                String separator = (type == Type.OR) ? " OR " : " AND ";
                buffer.append("(");
                for (int i = 0; i < operands.size(); i++) {
                    if (i > 0) buffer.append(separator);
                    // Operands render with their own toString, so nested expressions bring their
                    // own parentheses.
                    buffer.append(operands.get(i));
                }
                buffer.append(")");
                break;
            case NOT:
                buffer.append("NOT (").append(getFirstOperand()).append(")");
                break;
            case IN:
                buffer.append(operandString(getFirstOperand())).append(" IN (");
                Object values = getSecondOperand();
                // Only an Object[] is listed. Any other second operand renders as an empty "IN
                // ()".
                if (values instanceof Object[]) {
                    Object[] items = (Object[])values;
                    for (int i = 0; i < items.length; i++) {
                        if (i > 0) buffer.append(", ");
                        buffer.append(operandString(items[i]));
                    }
                }
                buffer.append(")");
                break;
            default:
                // Comparison and pattern types render as "left OP right". A null value renders as
                // null: "status = null".
                buffer.append(operandString(getFirstOperand()))
                    .append(" ").append(operator(type)).append(" ")
                    .append(operandString(getSecondOperand()));
                break;
        }
        return buffer.toString();
    }

    private static String operator(Type type) {
        switch (type) {
            case EQUAL_TO: return "=";
            case NOT_EQUAL_TO: return "!=";
            case GREATER_THAN: return ">";
            case GREATER_THAN_OR_EQUAL_TO: return ">=";
            case LESS_THAN: return "<";
            case LESS_THAN_OR_EQUAL_TO: return "<=";
            case LIKE: return "LIKE";
            case STARTS_WITH: return "STARTS WITH";
            case ENDS_WITH: return "ENDS WITH";
            // Types without a symbol of their own render as their enum name.
            default: return type.toString();
        }
    }

    private static String operandString(Object operand) {
        if (operand == null) {
            return "null";
        } else if (operand instanceof Field) {
            // Fields render as their bare name, unquoted.
            return ((Field)operand).getName();
        } else if (operand instanceof Number || operand instanceof Boolean) {
            return operand.toString();
        } else {
            // Backslashes are escaped before quotes so that the added backslashes are not doubled:
            // a"b\c renders as "a\"b\\c".
            return "\"" + operand.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
    }
}
