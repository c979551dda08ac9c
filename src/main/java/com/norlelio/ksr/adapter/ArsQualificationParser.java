/*
 * Turns a query Expression tree into an ARS qualification string, in which fields appear as their
 * numeric property path in single quotes and literal values appear in double quotes with inner
 * quotes doubled. buildQualification maps every model field to its id and hands that map to
 * appendQualification. appendQualification recurses through the tree and writes into one shared
 * buffer, choosing a branch by expression type: AND/OR grouping, IN expanded to ORed equalities,
 * NOT wrapping, pattern operations written as LIKE, and all other comparisons. Values compared
 * against Date fields go through getValueString and become whole seconds since the epoch.
 */
package com.norlelio.ksr.adapter;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.TimeZone;
import com.norlelio.kql.Expression;
import com.norlelio.kql.modeling.Field;

import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;

public class ArsQualificationParser {

    /**
     * Types sent to the LIKE branch; this membership test runs before the general comparison
     * branch, so these three types never get a comparison operator.
     */
    private static final LinkedHashSet<Expression.Type> PATTERN_OPERATIONS = new LinkedHashSet<Expression.Type>() {{
        add(Expression.Type.ENDS_WITH);
        add(Expression.Type.LIKE);
        add(Expression.Type.STARTS_WITH);
    }};

    /**
     * Each format pairs with the regex of the same suffix below; the regex that matches the value
     * picks which format parses it.
     */
    private static final String TIMESTAMP_FORMAT_WITH_MILLISECONDS = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final String TIMESTAMP_FORMAT_WITHOUT_MILLISECONDS = "yyyy-MM-dd'T'HH:mm:ssZ";
    /**
     * Both regexes accept a trailing Z or a +/- offset of four digits, with or without a colon.
     */
    private static final String TIMESTAMP_REGEX_WITH_MILLISECONDS = "\\d\\d\\d\\d-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d\\d\\d(Z|[+\\-]\\d\\d:?\\d\\d)";
    private static final String TIMESTAMP_REGEX_WITHOUT_MILLISECONDS = "\\d\\d\\d\\d-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d(Z|[+\\-]\\d\\d:?\\d\\d)";

    public static String buildAllQualification() {
        // Uses the same quoted-field form that appendQualification writes, comparing field '1'
        // with 0.
        return "'1'>0";
    }

    public static String buildQualification(ArsModelMetadata metadata, Expression operation) {
        StringBuilder result = new StringBuilder();
        // A TreeMap without a comparator needs Field to be Comparable.
        Map<Field,Integer> fieldMap = new TreeMap<Field,Integer>();
        // populate a map of fields to their field ids
        for (Field field : metadata.getFields()) {
            // Integer.valueOf throws NumberFormatException for a non-numeric property path, so
            // every field in the metadata needs a numeric path, even fields the expression never
            // uses.
            fieldMap.put(field, Integer.valueOf(field.getPropertyPath()));
        }
        // append the qualification string
        appendQualification(fieldMap, result, operation);
        return result.toString();
    }

    /**
     * The result is appended to buffer rather than returned, so nested calls build a single string
     * in order.
     */
    private static void appendQualification(Map<Field,Integer> fieldMap, StringBuilder buffer, Expression operation) {
        if (Expression.Type.AND == operation.getType() || Expression.Type.OR == operation.getType()) {
            buffer.append("(");
            for (Object operand : operation.getOperands()) {
                // This compares by reference, so the separator goes before each operand except the
                // first; for example, AND(a, b, c) becomes "(a AND b AND c)".
                if (operand != operation.getFirstOperand()) {
                    if (Expression.Type.AND == operation.getType()) {
                        buffer.append(" AND ");
                    } else if (Expression.Type.OR == operation.getType()) {
                        buffer.append(" OR ");
                    }
                }
                // Operands of AND/OR must themselves be Expressions; anything else fails this
                // cast.
                Expression segment = (Expression)operand;
                appendQualification(fieldMap, buffer, segment);
            }
            buffer.append(")");
        } else if (Expression.Type.IN == operation.getType()) {
            // convert the IN operation to a series of OR'd EQUAL TO operations
            Object operand = operation.getFirstOperand();
            // The second operand must be an Object[]; each element becomes its own EQUAL_TO
            // against the same first operand.
            Object[] values = (Object[])operation.getSecondOperand();
            Expression[] operations = new Expression[values.length];
            for (int i=0; i<operations.length; i++) {
                operations[i] = new Expression(Expression.Type.EQUAL_TO, operand, values[i]);
            }
            // append the equivalent operation
            if (values.length == 1) {
                // A single value is written without parentheses; with two values, IN(field 7,
                // ["x","y"]) becomes ('7' == "x" OR '7' == "y").
                appendQualification(fieldMap, buffer, operations[0]);
            } else {
                appendQualification(fieldMap, buffer, new Expression(Expression.Type.OR,(Object[])operations));
            }
        } else if (Expression.Type.NOT == operation.getType()) {
            // append the negation operator
            buffer.append("NOT(");
            // retrieve the negated operation/expression
            Expression segment = (Expression)operation.getFirstOperand();
            // append the value being negated
            appendQualification(fieldMap, buffer, segment);
            buffer.append(")");
        } else if (PATTERN_OPERATIONS.contains(operation.getType())) {
            // validate the operation (first operand is a field; second operand is not null)
            if (!(operation.getFirstOperand() instanceof Field)) {
                // Checked before the casts and toString below, so a bad operand gives a clear
                // message instead of a ClassCastException or NullPointerException.
                throw new RuntimeException("The '"+operation.getType().toString()+"' operation requires a field for the first operator.");
            } else if (operation.getSecondOperand() == null) {
                throw new RuntimeException("The '"+operation.getType().toString()+"' operation requires a non-null second operator.");
            }

            // retrieve the field and the string value
            Field field = (Field)operation.getFirstOperand();
            // This uses toString, not getValueString, so pattern values are never converted as
            // timestamps; only double quotes are escaped.
            String value = operation.getSecondOperand().toString();

            // append the field
            buffer.append("'").append(fieldMap.get(field)).append("'");

            // append the operation
            if (Expression.Type.ENDS_WITH == operation.getType()) {
                // Pattern anchored at the end, e.g. ENDS_WITH(field 7, "ab") gives '7' LIKE "%ab".
                buffer.append(" LIKE \"%").append(escapeQuotes(value)).append("\"");
            } else if (Expression.Type.LIKE == operation.getType()) {
                // Pattern matched anywhere: '7' LIKE "%ab%".
                buffer.append(" LIKE \"%").append(escapeQuotes(value)).append("%\"");
            } else if (Expression.Type.STARTS_WITH == operation.getType()) {
                // Pattern anchored at the start: '7' LIKE "ab%".
                buffer.append(" LIKE \"").append(escapeQuotes(value)).append("%\"");
            }
        } else {
            // append the first operand
            if (operation.getFirstOperand() == null) {
                // A null operand on either side is written as $NULL$ rather than as a quoted
                // value.
                buffer.append("$NULL$");
            } else if (operation.getFirstOperand() instanceof Field) {
                Field field = (Field)operation.getFirstOperand();
                buffer.append("'").append(fieldMap.get(field)).append("'");
            } else if (operation.getSecondOperand() instanceof Field) {
                // When the literal is on the left and a field is on the right, the field's type
                // still controls formatting, so Date values are converted here too.
                buffer.append(getValueString((Field)operation.getSecondOperand(), operation.getFirstOperand().toString()));
            } else {
                // Neither operand is a field, so the value is written as a plain quoted string.
                buffer.append("\"").append(escapeQuotes(operation.getFirstOperand().toString())).append("\"");
            }
            // append the operation
            if (Expression.Type.EQUAL_TO == operation.getType()) {
                // Each comparison type maps to one operator, written between the two operands with
                // a space on each side.
                buffer.append(" == ");
            } else if (Expression.Type.GREATER_THAN == operation.getType()) {
                buffer.append(" > ");
            } else if (Expression.Type.GREATER_THAN_OR_EQUAL_TO == operation.getType()) {
                buffer.append(" >= ");
            } else if (Expression.Type.LESS_THAN == operation.getType()) {
                buffer.append(" < ");
            } else if (Expression.Type.LESS_THAN_OR_EQUAL_TO == operation.getType()) {
                buffer.append(" <= ");
            } else if (Expression.Type.NOT_EQUAL_TO == operation.getType()) {
                buffer.append(" != ");
            }
            // append the second operand
            if (operation.getSecondOperand() == null) {
                buffer.append("$NULL$");
            } else if (operation.getSecondOperand() instanceof Field) {
                Field field = (Field)operation.getSecondOperand();
                buffer.append("'").append(fieldMap.get(field)).append("'");
            } else if (operation.getFirstOperand() instanceof Field) {
                // A field on the left and a literal on the right is the usual case; e.g.
                // EQUAL_TO(field 7, "New") gives '7' == "New".
                buffer.append(getValueString((Field)operation.getFirstOperand(), operation.getSecondOperand().toString()));
            } else {
                buffer.append("\"").append(escapeQuotes(operation.getSecondOperand().toString())).append("\"");
            }
        }
    }

    public static String getValueString(Field field, String value) {
        String result;
        // The check is exact class equality, so only fields whose type is exactly Date are treated
        // as timestamps.
        if (field.getType() == Date.class) {
            try {
                SimpleDateFormat format;
                // The value is matched against the regexes before parsing, so text in any other
                // shape fails here with the expected formats named in the message.
                if (value.matches(TIMESTAMP_REGEX_WITH_MILLISECONDS)) {
                    format = new SimpleDateFormat(TIMESTAMP_FORMAT_WITH_MILLISECONDS);
                } else if (value.matches(TIMESTAMP_REGEX_WITHOUT_MILLISECONDS)) {
                    format = new SimpleDateFormat(TIMESTAMP_FORMAT_WITHOUT_MILLISECONDS);
                } else {
                    throw new RuntimeException("Unable to parse "+field.getName()+" timestamp "+
                        "(expected format of "+TIMESTAMP_FORMAT_WITHOUT_MILLISECONDS+" or "+
                        TIMESTAMP_FORMAT_WITH_MILLISECONDS+"): "+value);
                }
                // The formatter's zone is set to GMT before parsing.
                format.setTimeZone(TimeZone.GMT_ZONE);
                Date date = format.parse(value);
                long milliseconds = date.getTime();
                // Only whole seconds are accepted: 2000 ms gives "2", while 1500 ms leaves a
                // remainder of 500 and throws.
                if (milliseconds % 1000 != 0) {
                    throw new RuntimeException("ARS timestamps don't support millisecond precision: "+value);
                }
                // ARS timestamps are expressed in seconds
                result = String.valueOf(milliseconds / 1000);
            } catch (ParseException e) {
                // Reached when a value passes the regex but still fails to parse; the
                // ParseException is kept as the cause.
                throw new RuntimeException("Unable to parse "+field.getName()+" timestamp "+
                    "(expected format of "+TIMESTAMP_FORMAT_WITHOUT_MILLISECONDS+" or "+
                    TIMESTAMP_FORMAT_WITH_MILLISECONDS+"): "+value,e);
            }
        } else {
            // Non-date values are quoted and escaped, e.g. a"b becomes "a""b".
            result = "\""+escapeQuotes(value)+"\"";
        }
        return result;
    }

    // ARS qualification strings represent a literal double quote as two double quotes
    private static String escapeQuotes(String value) {
        return value.replace("\"", "\"\"");
    }
}
