/*
 * Copies one platform thread reading into plain fields at construction, turning the state enum and
 * stack frames into strings so the object serializes without java.lang.management types.
 */
package meldevel.gateway.management.data;

import java.io.Serializable;

/**
 * Serializable copy of java.lang.management.ThreadInfo; the stack is kept as text lines.
 */
public class ThreadInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public long ThreadId;
	public String ThreadName;
	public String ThreadState;
	public long BlockedCount;
	public long BlockedTime;
	public long WaitedCount;
	public long WaitedTime;
	public String LockName;
	public long LockOwnerId;
	public String LockOwnerName;
	public boolean InNative;
	public boolean Suspended;
	public String[] StackTrace;

	/**
	 * ti must not be null, since it is read at once.
	 */
	public ThreadInfo(java.lang.management.ThreadInfo ti) {
		ThreadId = ti.getThreadId();
		ThreadName = ti.getThreadName();
		ThreadState = String.valueOf(ti.getThreadState());
		BlockedCount = ti.getBlockedCount();
		BlockedTime = ti.getBlockedTime();
		WaitedCount = ti.getWaitedCount();
		WaitedTime = ti.getWaitedTime();
		// As the platform reports them, LockName and LockOwnerName are null and LockOwnerId is -1
		// when the thread holds no lock wait.
		LockName = ti.getLockName();
		LockOwnerId = ti.getLockOwnerId();
		LockOwnerName = ti.getLockOwnerName();
		InNative = ti.isInNative();
		Suspended = ti.isSuspended();
		StackTraceElement[] arrStack = ti.getStackTrace();
		// One string per frame in the source order, top of stack first; an empty stack gives an
		// empty array.
		StackTrace = new String[arrStack.length];
		for (int i = 0; i < arrStack.length; i++)
			StackTrace[i] = arrStack[i].toString();
	}
}
