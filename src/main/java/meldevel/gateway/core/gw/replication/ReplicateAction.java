/*
 * Actions replicateChannel takes; UPDATE leaves channels unchanged there.
 */
package meldevel.gateway.core.gw.replication;

public enum ReplicateAction {	
	ADD, REMOVE, UPDATE
}
