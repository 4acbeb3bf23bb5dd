/*
 * Sets the base JSON object into which event() patches the email, ip and event fields.
 */
package com.welrenix.ingest;

import javax.json.JsonObject;

public class WithAdditionalOpt extends Opt {

	JsonObject addtl;
	
	public WithAdditionalOpt(JsonObject addtl) {
		this.addtl = addtl;
	}
	@Override
	public void apply(Ingest.Conf cnf) {
		cnf.addtl = this.addtl;
	}

}
