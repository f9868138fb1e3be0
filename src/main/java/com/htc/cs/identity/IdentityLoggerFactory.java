/*
 * Creates loggers with two fixed tags passed to the superclass, optionally bound to an object or a
 * class.
 */
package com.htc.cs.identity;

import com.htc.lib1.cs.logging.HtcLoggerFactory;

public class IdentityLoggerFactory extends HtcLoggerFactory {

	public IdentityLoggerFactory() {
		super("MyHTC", "MyHTC_S");
	}
	
	public IdentityLoggerFactory(Object obj) {
		super("MyHTC", "MyHTC_S", obj);
	}
	
	public IdentityLoggerFactory(Class<?> cls) {
		super("MyHTC", "MyHTC_S", cls);
	}
}
