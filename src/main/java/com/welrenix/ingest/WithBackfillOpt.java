/*
 * Sets backfill so events() adds "backfill": true to the posted body.
 */
package com.welrenix.ingest;

public class WithBackfillOpt extends Opt {

	public static WithBackfillOpt create() {
		return new WithBackfillOpt();
	}
	
	@Override
	public void apply(Ingest.Conf cnf)
	{
		cnf.backfill = true;
	}

}
