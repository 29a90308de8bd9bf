/*
 * Serializable holder of a server's id, name and description in public fields.
 */
package meldevel.gateway.commons;

import java.io.Serializable;

public class ServerInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String mstrID;
	public String mstrName;
	public String mstrDescription;
}
