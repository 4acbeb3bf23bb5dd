/*
 * Replaces the target URL; html() ignores it when it is empty or null.
 */
package com.welrenix.ingest;

public class WithUrlOpt extends Opt {

	String url;
	
	public WithUrlOpt(String url) {
		this.url = url;
	}

	@Override
	public void apply(Ingest.Conf cnf)
	{
		cnf.url = url;
	}

}
