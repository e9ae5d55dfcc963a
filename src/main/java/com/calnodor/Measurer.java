/*
 * Abstract measurer that turns a character sequence into an integer size.
 */
package com.calnodor;

public abstract class Measurer {
	public abstract int measure(CharSequence text);
}
