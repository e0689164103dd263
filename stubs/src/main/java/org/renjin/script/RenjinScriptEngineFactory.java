/*
 * Stand-in for the Renjin script engine factory, which no registry serves. Each engine it makes
 * hands the R code to GNU R (Debian's r-base-core) in a child process.
 */
package org.renjin.script;

public class RenjinScriptEngineFactory {

	public RenjinScriptEngine getScriptEngine() {
		return new RenjinScriptEngine();
	}
}
