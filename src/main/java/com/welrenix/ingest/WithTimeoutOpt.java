/*
 * Overrides the events() timeout in ms; zero keeps the default of 1000 plus events/10.
 */
package com.welrenix.ingest;

public class WithTimeoutOpt extends Opt {
	int timeout;
	
	public WithTimeoutOpt(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public void apply(Ingest.Conf cnf)
	{
		cnf.timeout = timeout;
	}

}
