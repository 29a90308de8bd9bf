/*
 * Configures a dispatcher manager whose workers are EchoDispatcherSplit instances, and adds an
 * echo message and a transaction duration to the base parameters. fillParameter loads these two
 * after the base settings, and fillDispatcherParameter hands both to each worker after the shared
 * settings are copied.
 */
package meldevel.gateway.core.dsp;

import com.meldevel.util.AppException;

import java.util.Vector;

public class EchoDispatcher extends DispatcherManager
{
	private String mstrEchoMessage;
	private long mlTransactionDuration;
	
	public EchoDispatcher()
	{
	}

	protected Dispatcher prepareDispatcher() throws Exception
	{
		return new EchoDispatcherSplit(this);
	}

	public Vector getParameterDefinition()
	{
		Vector vtReturn = new Vector();
		vtReturn.add(createParameter("EchoMessage", "", 8, "9999"));
		vtReturn.add(createParameter("TransactionDuration", "", 1, "99999"));
		vtReturn.addAll(super.getParameterDefinition());
		return vtReturn;
	}

	public void fillParameter() throws AppException
	{
		super.fillParameter();
		mstrEchoMessage = loadString("EchoMessage");
		mlTransactionDuration = loadUnsignedLong("TransactionDuration");
	}

	protected void fillDispatcherParameter(Dispatcher thr) throws Exception
	{
		super.fillDispatcherParameter(thr);
		// The cast holds because prepareDispatcher here creates only EchoDispatcherSplit workers.
		EchoDispatcherSplit echoSplit = (EchoDispatcherSplit) thr;
		echoSplit.setEchoMessage(mstrEchoMessage);
		echoSplit.setTransactionDuration(mlTransactionDuration);
	}
}
