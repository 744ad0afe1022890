/*
 * Gives a signal an absolute run time in epoch milliseconds.
 */
package com.lorroren.signal;

public interface SheduledSignal {
	void setScheduled(long tms);
	long getScheduled();
}
