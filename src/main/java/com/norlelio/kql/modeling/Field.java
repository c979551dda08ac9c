/*
 * Describes one queryable attribute of a model class (its display name, property path, value type
 * and declaring class) and builds filter and sort terms from it. Each comparison method normalizes
 * the value and checks it against the field's type with checkCast. It then returns an Expression
 * that holds this field and the value, or throws CastException on a mismatch. Every Field owns one
 * ascending and one descending SortItem for use with orderBy, and fields order themselves by
 * declaring class name, then by field name.
 */
package com.norlelio.kql.modeling;

import com.norlelio.kql.Expression;

import java.util.Collection;

/**
 * A field represents a queryable field on a model object.
 */
public class Field implements Comparable {

    /**
     * Messages name both sides and their simple class names, and a null value is printed as
     * "null".
     */
    public static class CastException extends RuntimeException {
        public CastException(Field field, Object value) {
            super("Unable to compare the \""+field.getName()+"\" "+
                    "("+field.getType().getSimpleName()+") "+
                    "field to the value: "+
                    (value == null ? value : "\""+value.toString()+"\" ("+value.getClass().getSimpleName()+")"));
        }
        public CastException(Field field, Field value) {
            super("Unable to compare the \""+field.getName()+"\" "+
                    "("+field.getType().getSimpleName()+") "+
                    "field to the \""+value.getName()+"\" "+
                    "("+value.getType().getSimpleName()+") field.");
        }
    }
    
    public static class SortItem {
        public enum Direction {
            ASCENDING,
            DESCENDING
        }
        private Field field;
        private Direction direction;
        /**
         * The constructor is private, so sort items come only from the ascending and descending
         * fields that each Field creates.
         */
        private SortItem(Field field, Direction direction) {
            this.field = field;
            this.direction = direction;
        }
        public Field getField() {
            return field;
        }
        public Direction getDirection() {
            return direction;
        }
        public boolean isAscending() {
            return (direction == Direction.ASCENDING);
        }
        public boolean isDescending() {
            return (direction == Direction.DESCENDING);
        }
    }

    private Class type;
    private Class declaringClass;
    private String name;
    private String propertyPath;
    public SortItem ascending;
    public SortItem descending;

    /**
     * When no property path or type is given, the path is derived from the name and the type
     * defaults to String.
     */
    public Field(Class declaringClass, String name) {
        this(declaringClass,name,buildPropertyName(name),String.class);
    }

    public Field(Class declaringClass, String name, Class type) {
        this(declaringClass,name,buildPropertyName(name),type);
    }

    public Field(Class declaringClass, String name, String propertyPath) {
        this(declaringClass,name,propertyPath,String.class);
    }

    public Field(Class declaringClass, String name, String propertyPath, Class type) {
        // Both sort items hold this instance, so they can be built before the other fields are
        // assigned.
        this.ascending = new SortItem(this, SortItem.Direction.ASCENDING);
        this.descending = new SortItem(this, SortItem.Direction.DESCENDING);
        this.declaringClass = declaringClass;
        this.propertyPath = propertyPath;
        this.name = name;
        this.type = type;
    }
    
    public Class getDeclaringClass() {
        return declaringClass;
    }

    public void setDeclaringClass(Class declaringClass) {
        this.declaringClass = declaringClass;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPropertyPath() {
        return propertyPath;
    }

    public void setPropertyPath(String propertyPath) {
        this.propertyPath = propertyPath;
    }

    public Class getType() {
        return type;
    }

    public void setType(Class type) {
        this.type = type;
    }

    public Expression equalTo(Object value) {
        // An enum value is compared by its toString text, so a String field accepts it.
        if (value instanceof Enum) {
            value = ((Enum)value).toString();
        }
        checkCast(value);
        return new Expression(Expression.Type.EQUAL_TO, this, value);
    }

    public Expression endsWith(Object value) {
        checkCast(value);
        return new Expression(Expression.Type.ENDS_WITH, this, value);
    }

    public Expression greaterThan(Object value) {
        checkCast(value);
        return new Expression(Expression.Type.GREATER_THAN, this, value);
    }

    public Expression greaterThanOrEqualTo(Object value) {
        checkCast(value);
        return new Expression(Expression.Type.GREATER_THAN_OR_EQUAL_TO, this, value);
    }

    public Expression in(Object ... values) {
        // A single Collection argument is spread into the values, so in(list) and in(a, b) give
        // the same expression.
        if (values.length == 1 && values[0] instanceof Collection) {
            Collection collection = (Collection)values[0];
            values = collection.toArray(new Object[collection.size()]);
        }
        for (Object value : values) {
            if (value instanceof Enum) {
                value = value.toString();
            }
            checkCast(value);
        }
        return new Expression(Expression.Type.IN, this, values);
    }

    public Expression lessThan(Object value) {
        checkCast(value);
        return new Expression(Expression.Type.LESS_THAN, this, value);
    }

    public Expression lessThanOrEqualTo(Object value) {
        checkCast(value);
        return new Expression(Expression.Type.LESS_THAN_OR_EQUAL_TO, this, value);
    }

    public Expression like(Object value) {
        checkCast(value);
        return new Expression(Expression.Type.LIKE, this, value);
    }

    public Expression notEqualTo(Object value) {
        if (value instanceof Enum) {
            value = ((Enum)value).toString();
        }
        checkCast(value);
        return new Expression(Expression.Type.NOT_EQUAL_TO, this, value);
    }

    public Expression startsWith(Object value) {
        checkCast(value);
        return new Expression(Expression.Type.STARTS_WITH, this, value);
    }
    
    @Override
    public String toString() {
        return "Field["+getName()+"]";
    }

    private static String buildPropertyName(String fieldName) {
        // Lowercases the first letter and removes every space, e.g. "Created At" becomes
        // "createdAt"; an empty name throws StringIndexOutOfBoundsException.
        return fieldName.substring(0,1).toLowerCase().concat(fieldName.substring(1).replaceAll(" ", ""));
    }
    
    private void checkCast(Object value) {
        // A Field operand passes only when both fields have exactly the same type class.
        if (value instanceof Field) {
            Field valueField = (Field)value;
            if (valueField.getType() != getType()) {
                throw new CastException(this,valueField);
            }
        }
        else if (value == null ||
            type == Long.class && value instanceof Integer ||
            type.isInstance(value))
        {
            // Do nothing, we have a match
        } else {
            // The checks above let null through, allow an Integer for a Long field, and otherwise
            // require an instance of the field's type; for example, a Long given for a String
            // field ends up here.
            throw new CastException(this,value);
        }
    }

    @Override
    public int compareTo(Object fieldObject) {
        int result = 0;
        if (!(fieldObject instanceof Field)) {
            throw new ClassCastException("Unable to cast "+fieldObject.getClass()+
                " as "+Field.class.getName());
        }
        Field field = (Field)fieldObject;
        // Declaring class names are compared first, so the fields of one model sort together by
        // name.
        result = this.getDeclaringClass().getName().compareTo(field.getDeclaringClass().getName());
        if (result == 0) {
            result = this.getName().compareTo(field.getName());
        }
        return result;
    }
}
