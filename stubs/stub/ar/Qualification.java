// Stand-in AR server (part of stub.ar.ArServer, standing in for an AR System server): parser and evaluator of
// search qualifications.
//
// Grammar (keywords and operators case-insensitive):
//   expr    := and { (OR | "||") and }
//   and     := not { (AND | "&&") not }
//   not     := (NOT | "!") not | "(" expr ")" | operand [ op operand ]
//   op      := = | == | != | < | <= | > | >= | LIKE
//   operand := 'field id or name' | "string" ("" = one quote) | number | $KEYWORD$ | $\KEYWORD$
// Keywords: NULL, USER (the impersonated or logged-in user), TIMESTAMP (epoch seconds), DATE (today, 00:00
// UTC, epoch seconds), TIME (seconds since midnight UTC). A string literal "" or "$NULL$" / "$\NULL$" is NULL.
// LIKE: % any run of characters, _ any one character. Comparisons against an ENUM field take item names or
// numbers; TIME / DATE / numeric fields compare as numbers; text compares as numbers when both sides are
// numbers, else as text. = $NULL$ holds for an absent value, != $NULL$ for a present one; other comparisons
// with NULL are false.
package stub.ar;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.AttachmentValue;
import com.bmc.arsys.api.CurrencyValue;
import com.bmc.arsys.api.DataType;
import com.bmc.arsys.api.DateInfo;
import com.bmc.arsys.api.Time;
import com.bmc.arsys.api.Timestamp;
import com.bmc.arsys.api.Value;

final class Qualification {

	/** What a qualification is evaluated against: the entry's values and the user. */
	static final class Context {
		final Function<Integer, Value> values;
		final String user;

		Context(Function<Integer, Value> values, String user) {
			this.values = values;
			this.user = user;
		}
	}

	interface Node {
		boolean eval(Context c);

		void text(StringBuilder sb);
	}

	/** Parses a qualification; fields are resolved by id or name with the resolver (null = unknown). */
	static Node parse(String text, Function<String, FieldDef> resolver) throws ARException {
		if (text == null || text.trim().isEmpty()) {
			return ALL;
		}
		Qualification p = new Qualification(text, resolver);
		Node n = p.expr();
		p.ws();
		if (p.i < p.s.length()) {
			throw p.error("unexpected text '" + p.s.substring(p.i) + "'");
		}
		return n;
	}

	/** Canonical text of a parsed qualification: fields by id. */
	static String canonical(Node n) {
		StringBuilder sb = new StringBuilder();
		n.text(sb);
		return sb.toString();
	}

	static final Node ALL = new Node() {
		public boolean eval(Context c) {
			return true;
		}

		public void text(StringBuilder sb) {
			sb.append("1 = 1");
		}
	};

	// ---- parser ------------------------------------------------------------------------------------------

	private final String s;
	private final Function<String, FieldDef> resolver;
	private int i;

	private Qualification(String s, Function<String, FieldDef> resolver) {
		this.s = s;
		this.resolver = resolver;
	}

	private ARException error(String detail) {
		return new ARException(2, 1587, "The qualification line is invalid", detail + " in: " + s);
	}

	private void ws() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
	}

	/** Consumes a word keyword (AND, OR, NOT, LIKE) if it is next, followed by a non-letter. */
	private boolean word(String w) {
		ws();
		if (s.regionMatches(true, i, w, 0, w.length())) {
			int end = i + w.length();
			if (end >= s.length() || !Character.isLetterOrDigit(s.charAt(end)) && s.charAt(end) != '_') {
				i = end;
				return true;
			}
		}
		return false;
	}

	private boolean sym(String sym) {
		ws();
		if (s.startsWith(sym, i)) {
			i += sym.length();
			return true;
		}
		return false;
	}

	private Node expr() throws ARException {
		Node left = and();
		while (word("OR") || sym("||")) {
			Node l = left;
			Node r = and();
			left = new Node() {
				public boolean eval(Context c) {
					return l.eval(c) || r.eval(c);
				}

				public void text(StringBuilder sb) {
					sb.append('(');
					l.text(sb);
					sb.append(" OR ");
					r.text(sb);
					sb.append(')');
				}
			};
		}
		return left;
	}

	private Node and() throws ARException {
		Node left = not();
		while (word("AND") || sym("&&")) {
			Node l = left;
			Node r = not();
			left = new Node() {
				public boolean eval(Context c) {
					return l.eval(c) && r.eval(c);
				}

				public void text(StringBuilder sb) {
					sb.append('(');
					l.text(sb);
					sb.append(" AND ");
					r.text(sb);
					sb.append(')');
				}
			};
		}
		return left;
	}

	private Node not() throws ARException {
		ws();
		if (word("NOT") || (s.startsWith("!", i) && !s.startsWith("!=", i) && sym("!"))) {
			Node n = not();
			return new Node() {
				public boolean eval(Context c) {
					return !n.eval(c);
				}

				public void text(StringBuilder sb) {
					sb.append("NOT (");
					n.text(sb);
					sb.append(')');
				}
			};
		}
		ws();
		if (sym("(")) {
			Node n = expr();
			if (!sym(")")) {
				throw error("missing ')'");
			}
			return n;
		}
		Operand left = operand();
		ws();
		String op = null;
		for (String o : new String[] {"==", "!=", "<=", ">=", "<>", "=", "<", ">"}) {
			if (sym(o)) {
				op = o.equals("==") ? "=" : o.equals("<>") ? "!=" : o;
				break;
			}
		}
		if (op == null && word("LIKE")) {
			op = "LIKE";
		}
		if (op == null) {
			// A lone operand is true when it is not NULL (and not the number 0).
			return new Comparison(left, "!=", new Literal(null, "$NULL$"));
		}
		Operand right = operand();
		return new Comparison(left, op, right);
	}

	private Operand operand() throws ARException {
		ws();
		if (i >= s.length()) {
			throw error("missing operand");
		}
		char c = s.charAt(i);
		if (c == '\'') {
			int end = s.indexOf('\'', i + 1);
			if (end < 0) {
				throw error("unterminated field reference");
			}
			String ref = s.substring(i + 1, end);
			i = end + 1;
			FieldDef f = resolver.apply(ref);
			if (f == null) {
				throw new ARException(2, 314, "Field does not exist on current form", ref);
			}
			return new FieldOperand(f);
		}
		if (c == '"') {
			StringBuilder sb = new StringBuilder();
			i++;
			while (true) {
				if (i >= s.length()) {
					throw error("unterminated string");
				}
				char ch = s.charAt(i++);
				if (ch == '"') {
					if (i < s.length() && s.charAt(i) == '"') {
						sb.append('"');
						i++;
						continue;
					}
					break;
				}
				sb.append(ch);
			}
			String str = sb.toString();
			if (str.isEmpty() || str.equals("$NULL$") || str.equals("$\\NULL$")) {
				return new Literal(null, "$NULL$");
			}
			return new Literal(str, quote(str));
		}
		if (c == '$') {
			int end = s.indexOf('$', i + 1);
			if (end < 0) {
				throw error("unterminated keyword");
			}
			String kw = s.substring(i + 1, end).replace("\\", "").toUpperCase();
			i = end + 1;
			switch (kw) {
			case "NULL":
				return new Literal(null, "$NULL$");
			case "USER":
			case "TIMESTAMP":
			case "DATE":
			case "TIME":
				return new KeywordOperand(kw);
			default:
				// $SCHEMA$, $SERVER$, $GROUPS$, $WEEKDAY$ and the server's other keywords are
				// refused here as unknown, though the server accepts them in qualifications.
				throw error("unknown keyword $" + kw + "$");
			}
		}
		int start = i;
		if (c == '-' || c == '+') {
			i++;
		}
		while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
			i++;
		}
		String num = s.substring(start, i);
		try {
			BigDecimal n = new BigDecimal(num);
			return new Literal(n, n.toPlainString());
		} catch (NumberFormatException e) {
			i = start;
			throw error("unexpected text at '" + s.substring(start, Math.min(s.length(), start + 20)) + "'");
		}
	}

	static String quote(String str) {
		return "\"" + str.replace("\"", "\"\"") + "\"";
	}

	// ---- operands ----------------------------------------------------------------------------------------

	interface Operand {
		/** null, a String or a BigDecimal. */
		Object value(Context c);

		/** The field behind the operand, or null. */
		FieldDef field();

		String text();
	}

	static final class Literal implements Operand {
		final Object value;
		final String text;

		Literal(Object value, String text) {
			this.value = value;
			this.text = text;
		}

		public Object value(Context c) { return value; }
		public FieldDef field() { return null; }
		public String text() { return text; }
	}

	static final class KeywordOperand implements Operand {
		final String keyword;

		KeywordOperand(String keyword) {
			this.keyword = keyword;
		}

		public Object value(Context c) {
			long now = System.currentTimeMillis() / 1000L;
			switch (keyword) {
			case "USER":
				return c.user;
			case "TIMESTAMP":
				return BigDecimal.valueOf(now);
			case "DATE":
				return BigDecimal.valueOf(now - Math.floorMod(now, 86400L));
			default:
				return BigDecimal.valueOf(Math.floorMod(now, 86400L));
			}
		}

		public FieldDef field() { return null; }
		public String text() { return "$" + keyword + "$"; }
	}

	static final class FieldOperand implements Operand {
		final FieldDef f;

		FieldOperand(FieldDef f) {
			this.f = f;
		}

		public Object value(Context c) {
			return scalar(c.values.apply(f.id));
		}

		public FieldDef field() { return f; }
		public String text() { return "'" + f.id + "'"; }
	}

	/** A stored value as null, a String or a BigDecimal. */
	static Object scalar(Value v) {
		if (v == null || v.getValue() == null) {
			return null;
		}
		Object o = v.getValue();
		if (o instanceof Integer || o instanceof Long) {
			return BigDecimal.valueOf(((Number) o).longValue());
		}
		if (o instanceof Double) {
			return BigDecimal.valueOf((Double) o);
		}
		if (o instanceof BigDecimal) {
			return o;
		}
		if (o instanceof Timestamp) {
			return BigDecimal.valueOf(((Timestamp) o).getValue());
		}
		if (o instanceof DateInfo) {
			return BigDecimal.valueOf(((DateInfo) o).getValue());
		}
		if (o instanceof Time) {
			return BigDecimal.valueOf(((Time) o).getValue());
		}
		if (o instanceof CurrencyValue) {
			return ((CurrencyValue) o).getValue();
		}
		if (o instanceof AttachmentValue) {
			return ((AttachmentValue) o).getName();
		}
		String t = v.toString();
		return t == null || t.isEmpty() ? null : t;
	}

	static boolean numericType(DataType t) {
		switch (t) {
		case INTEGER:
		case REAL:
		case DECIMAL:
		case ENUM:
		case TIME:
		case DATE:
		case TIME_OF_DAY:
		case CURRENCY:
		case ULONG:
			return true;
		default:
			return false;
		}
	}

	// ---- comparison --------------------------------------------------------------------------------------

	static final class Comparison implements Node {
		final Operand left;
		final String op;
		final Operand right;

		Comparison(Operand left, String op, Operand right) {
			this.left = left;
			this.op = op;
			this.right = right;
		}

		public void text(StringBuilder sb) {
			sb.append(left.text()).append(' ').append(op).append(' ').append(right.text());
		}

		public boolean eval(Context c) {
			Object a = convert(left.value(c), right.field());
			Object b = convert(right.value(c), left.field());
			if (a == null || b == null) {
				if (op.equals("=")) {
					return a == null && b == null;
				}
				if (op.equals("!=")) {
					return !(a == null && b == null);
				}
				return false;
			}
			if (op.equals("LIKE")) {
				return like(Qualification.text(a), Qualification.text(b));
			}
			int cmp = compare(a, b);
			switch (op) {
			case "=": return cmp == 0;
			case "!=": return cmp != 0;
			case "<": return cmp < 0;
			case "<=": return cmp <= 0;
			case ">": return cmp > 0;
			default: return cmp >= 0;
			}
		}

		/** A value compared with a field of a numeric type becomes a number where it can (enum names too). */
		private static Object convert(Object v, FieldDef other) {
			if (!(v instanceof String) || other == null || !numericType(other.type)) {
				return v;
			}
			String str = (String) v;
			if (other.type == DataType.ENUM) {
				Integer n = other.enumNumber(str);
				if (n == null) {
					for (com.bmc.arsys.api.EnumItem item : other.items) {
						if (item.getEnumItemName().equalsIgnoreCase(str)) {
							n = item.getEnumItemNumber();
						}
					}
				}
				if (n != null) {
					return BigDecimal.valueOf(n);
				}
			}
			try {
				return new BigDecimal(str.trim());
			} catch (NumberFormatException e) {
				return v;
			}
		}
	}

	static String text(Object o) {
		return o instanceof BigDecimal ? ((BigDecimal) o).stripTrailingZeros().toPlainString() : o.toString();
	}

	static int compare(Object a, Object b) {
		if (a instanceof BigDecimal && b instanceof BigDecimal) {
			return ((BigDecimal) a).compareTo((BigDecimal) b);
		}
		if (a instanceof BigDecimal || b instanceof BigDecimal) {
			try {
				BigDecimal x = a instanceof BigDecimal ? (BigDecimal) a : new BigDecimal(a.toString().trim());
				BigDecimal y = b instanceof BigDecimal ? (BigDecimal) b : new BigDecimal(b.toString().trim());
				return x.compareTo(y);
			} catch (NumberFormatException e) {
				return text(a).compareTo(text(b));
			}
		}
		return a.toString().compareTo(b.toString());
	}

	/**
	 * Square brackets match themselves here; the server's LIKE also reads [abc] and [^abc] as
	 * character sets.
	 */
	static boolean like(String value, String pattern) {
		StringBuilder re = new StringBuilder();
		for (char ch : pattern.toCharArray()) {
			if (ch == '%') {
				re.append(".*");
			} else if (ch == '_') {
				re.append('.');
			} else {
				re.append(Pattern.quote(String.valueOf(ch)));
			}
		}
		return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(value).matches();
	}

	/** Values of a list for sorting: null first, numbers by value, text by text. */
	static int sortCompare(Value x, Value y) {
		Object a = scalar(x);
		Object b = scalar(y);
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		return compare(a, b);
	}

}
