package meldevel.gateway.commons;

/**
 * Manual reload that needs no database connection (files and the like).
 */
public interface Synchronizable {
	public void syncData() throws Exception;
}
