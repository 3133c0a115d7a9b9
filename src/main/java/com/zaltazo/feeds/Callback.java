/*
 * Single-method receiver that parsers call once per produced result.
 */
package com.zaltazo.feeds;

public interface Callback<T> {
	public void accept(T result);
}
