/*
 * Each option changes the per-call Conf that Ingest builds, applied in argument order.
 */
package com.welrenix.ingest;

public abstract class Opt {
	abstract public void apply(Ingest.Conf cnf); //internal use
}
