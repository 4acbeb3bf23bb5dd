/*
 * Enables test mode for one call, even when Ingest's global flag is off.
 */
package com.welrenix.ingest;

public class WithTestmodeOpt extends Opt {

	public static WithTestmodeOpt create() {
		return new WithTestmodeOpt();
	}
	
	@Override
	public void apply(Ingest.Conf cnf)
	{
		cnf.testmode = true;
	}

}
