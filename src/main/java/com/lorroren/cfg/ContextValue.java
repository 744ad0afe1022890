/*
 * Computes a value of type T from an Android Context supplied by the caller.
 */
package com.lorroren.cfg;

import android.content.Context;

public interface ContextValue<T> {
	T value(Context context);
}
