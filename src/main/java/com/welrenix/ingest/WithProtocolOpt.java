/*
 * Chooses the scheme html() prepends to the protocol-relative collect URL; a non-empty URL from
 * WithUrl overrides it.
 */
package com.welrenix.ingest;

public class WithProtocolOpt extends Opt {
	
	/**
	 * UNSPECIFIED leaves the URL protocol-relative.
	 */
	Ingest.Protocol protocol;
	
	public WithProtocolOpt(Ingest.Protocol protocol) {
		this.protocol = protocol;
	}
	
	public static WithProtocolOpt createHTTPS() {
		return new WithProtocolOpt(Ingest.Protocol.HTTPS);
	}

	public static WithProtocolOpt createHTTP() {
		return new WithProtocolOpt(Ingest.Protocol.HTTP);
	}

	@Override
	public void apply(Ingest.Conf cnf)
	{
		cnf.protocol = protocol;
	}

}
