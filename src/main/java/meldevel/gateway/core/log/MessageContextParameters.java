/*
 * Declares four string key constants, paired as attach and detach for an in queue and an out
 * queue, in the same $-prefixed style as the keys of MessageContext.
 */
package meldevel.gateway.core.log;

public class MessageContextParameters
{
  public final static String ATTACH_TO_QUEUE_IN = "$ATTACH_TO_QUEUE_IN";
  public final static String DETACH_FROM_QUEUE_IN = "$DETACH_FROM_QUEUE_IN";
  public final static String ATTACH_TO_QUEUE_OUT = "$ATTACH_TO_QUEUE_OUT";
  public final static String DETACH_FROM_QUEUE_OUT = "$DETACH_FROM_QUEUE_OUT";

  public MessageContextParameters()
  {
  }
}
