package com.calnodor;

/**
 * 用来表示一般的文字匹配器
 */
public abstract class Matcher {
	/**
	 * Never assigned here; getLabel returns null until a subclass sets it.
	 */
	protected String label;

	/**
	 * @param text 需要匹配的文本
	 * @return 是否匹上，返回<tt>true</tt> 表示成功匹配，否则返回<tt>false</tt>
	 */
	public abstract boolean matches(CharSequence text, boolean canContinue);

	public String getLabel() {
		return label;
	}
}
