/*
 * Runnable whose subclasses read their inputs from mParams in run(); callers fill the map through
 * the constructor or chained put calls, and a repeated key overwrites the earlier value.
 */
package com.cymelin.misc;

import java.util.HashMap;

public abstract class RunnableWithParameters implements Runnable {

	protected HashMap<String, Object> mParams;
	
	public RunnableWithParameters(){
		super();
		mParams = new HashMap<String, Object>();
	}

	public RunnableWithParameters(String key, Object data){
		super();
		mParams = new HashMap<String, Object>();
		mParams.put(key, data);
	}

	public RunnableWithParameters put(String key, Object data){
		mParams.put(key, data);
		return this; // allows to chain calls 
	}
}
