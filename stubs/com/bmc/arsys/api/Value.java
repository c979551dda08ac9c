// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

/**
 * A value of any data type: a DataType tag and its payload. An empty value has type NULL, a null payload
 * and a null toString().
 */
public class Value implements Serializable {
	private static final long serialVersionUID = 1L;
	private final DataType dataType;
	private final Object value;

	public Value() {
		this(DataType.NULL, null);
	}

	public Value(String value) {
		this(value == null ? DataType.NULL : DataType.CHAR, value);
	}

	public Value(int value) {
		this(DataType.INTEGER, Integer.valueOf(value));
	}

	public Value(long value) {
		this(DataType.ULONG, Long.valueOf(value));
	}

	public Value(BigDecimal value) {
		this(value == null ? DataType.NULL : DataType.DECIMAL, value);
	}

	public Value(double value) {
		this(DataType.REAL, Double.valueOf(value));
	}

	public Value(Keyword value) {
		this(value == null ? DataType.NULL : DataType.KEYWORD, value);
	}

	public Value(Timestamp value) {
		this(value == null ? DataType.NULL : DataType.TIME, value);
	}

	public Value(Time value) {
		this(value == null ? DataType.NULL : DataType.TIME_OF_DAY, value);
	}

	public Value(DateInfo value) {
		this(value == null ? DataType.NULL : DataType.DATE, value);
	}

	public Value(DiaryListValue value) {
		this(value == null ? DataType.NULL : DataType.DIARY, value);
	}

	public Value(AttachmentValue value) {
		this(value == null ? DataType.NULL : DataType.ATTACHMENT, value);
	}

	public Value(CurrencyValue value) {
		this(value == null ? DataType.NULL : DataType.CURRENCY, value);
	}

	/** A number of the given type, e.g. an enum item number. */
	public Value(int value, DataType dataType) {
		this(dataType, dataType == DataType.REAL ? (Object) Double.valueOf(value)
			: dataType == DataType.DECIMAL ? (Object) BigDecimal.valueOf(value)
			: dataType == DataType.ULONG ? (Object) Long.valueOf(value)
			: dataType == DataType.TIME ? (Object) new Timestamp(value)
			: dataType == DataType.CHAR ? (Object) Integer.toString(value) : Integer.valueOf(value));
	}

	/**
	 * Parses text for a type: TIME epoch seconds, DATE the Julian day number, TIME_OF_DAY seconds since
	 * midnight, ENUM the item number, CURRENCY "amount code", numbers plain; other types keep the text.
	 * Null text gives an empty value; bad text throws NumberFormatException.
	 */
	public Value(String text, DataType dataType) {
		this(text == null ? DataType.NULL : dataType, parse(text, dataType));
	}

	private Value(DataType dataType, Object value) {
		this.dataType = value == null ? DataType.NULL : dataType;
		this.value = value;
	}

	private static Object parse(String text, DataType dataType) {
		if (text == null) {
			return null;
		}
		String t = text.trim();
		switch (dataType) {
		case NULL:
			return null;
		case INTEGER:
		case ENUM:
			return Integer.valueOf(t);
		case ULONG:
			return Long.valueOf(t);
		case REAL:
			return Double.valueOf(t);
		case DECIMAL:
			return new BigDecimal(t);
		case TIME:
			return new Timestamp(Long.parseLong(t));
		case DATE:
			return new DateInfo(Integer.parseInt(t));
		case TIME_OF_DAY:
			return new Time(Long.parseLong(t));
		case CURRENCY: {
			String[] parts = t.split("\\s+");
			return new CurrencyValue(new BigDecimal(parts[0]), parts.length > 1 ? parts[1] : null);
		}
		case KEYWORD:
			return Keyword.valueOf(t.replace("$", "").replace("\\", "").toUpperCase());
		case DIARY: {
			DiaryListValue diary = new DiaryListValue();
			diary.setAppendedText(text);
			return diary;
		}
		case ATTACHMENT:
			return new AttachmentValue(text, (String) null);
		default:
			return text;
		}
	}

	public Object getValue() {
		return value;
	}

	public DataType getDataType() {
		return dataType;
	}

	/** The value as an int: numbers, enum items, timestamps (seconds) and numeric text. */
	public int getIntValue() {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value instanceof Timestamp) {
			return (int) ((Timestamp) value).getValue();
		}
		if (value instanceof Time) {
			return (int) ((Time) value).getValue();
		}
		if (value instanceof DateInfo) {
			return ((DateInfo) value).getValue();
		}
		if (value instanceof String) {
			return Integer.parseInt(((String) value).trim());
		}
		return 0;
	}

	/** Plain text of the value; null for an empty value. */
	@Override
	public String toString() {
		if (value == null) {
			return null;
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		if (value instanceof Keyword) {
			return "$" + ((Keyword) value).name() + "$";
		}
		return value.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Value)) {
			return false;
		}
		Value other = (Value) o;
		if (value == null || other.value == null) {
			return value == other.value;
		}
		return dataType == other.dataType && Objects.equals(value, other.value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}
}
