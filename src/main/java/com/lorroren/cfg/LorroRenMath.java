/*
 * BigDecimal multiply and divide helpers that stay exact where possible.
 */
package com.lorroren.cfg;

import java.math.BigDecimal;
import java.math.MathContext;

public class LorroRenMath {
	public static BigDecimal multiply(BigDecimal a, BigDecimal b){
		return a.multiply(b, MathContext.UNLIMITED);
	}

	public static BigDecimal divide(BigDecimal a, BigDecimal b){
		try {
			return a.divide(b, MathContext.UNLIMITED);
		} catch(ArithmeticException e) {
			// An exact quotient that never ends, such as 1/3, is retried rounded to 340
			// significant digits. Other arithmetic failures, like division by zero, are rethrown
			// wrapped.
			if(e.getMessage().contains("Non-terminating decimal expansion")) {
				return a.divide(b, new MathContext(340));
			} else {
				throw new RuntimeException(e);
			}
		}
	}

}
