/*
 * Callback that receives the identifier of a rule to evaluate.
 */
package com.melvarex.mozzo.IAC;

public interface MozzoExternalRuleListener {
	public void evaluateRule(String id);
}
