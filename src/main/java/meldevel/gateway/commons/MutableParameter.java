package meldevel.gateway.commons;

import java.util.Vector;

import com.meldevel.util.AppException;

/**
 * An object outside the thread tree that adds its own thread parameters and loads them.
 */
public interface MutableParameter {
	public Vector getParameterDefinition();

	public void fillParameter() throws AppException;
}
