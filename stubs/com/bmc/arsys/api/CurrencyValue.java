// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

import java.io.Serializable;
import java.math.BigDecimal;

/** A currency amount with its code. */
public class CurrencyValue implements Serializable {
	private static final long serialVersionUID = 1L;
	private final BigDecimal value;
	private final String currencyCode;

	public CurrencyValue(BigDecimal value, String currencyCode) {
		this.value = value;
		this.currencyCode = currencyCode;
	}

	public BigDecimal getValue() { return value; }
	public String getValueString() { return value == null ? null : value.toPlainString(); }
	public String getCurrencyCode() { return currencyCode; }

	@Override
	public boolean equals(Object o) {
		return o instanceof CurrencyValue && java.util.Objects.equals(((CurrencyValue) o).value, value)
			&& java.util.Objects.equals(((CurrencyValue) o).currencyCode, currencyCode);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(value, currencyCode);
	}

	@Override
	public String toString() {
		return getValueString() + (currencyCode == null ? "" : " " + currencyCode);
	}
}
