/*
 * Groups application parameters, JVM memory, runtime, thread and operating-system figures into one
 * serializable snapshot, so SerializableUtil.getBytes can write it as a single object.
 */
package meldevel.gateway.management.data;

import java.io.Serializable;

/**
 * Snapshot of the JVM, OS and application settings, built by SystemMonitor.
 */
public class SystemInformation implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	public ApplicationInfo appInfo;
	public int ObjectPendingFinalizationCount;
	public MemoryUsage HeapMemoryUsage;
	public MemoryUsage NonHeapMemoryUsage;

	public String OSName;
	public String OSArch;
	public String OSVersion;
	public int OSAvailableProcessors;

	public String RTName;
	public String VMName;
	public String VMVendor;
	public String VMVersion;
	public String SpecName;
	public String SpecVendor;
	public String SpecVersion;
	public String ManagementSpecVersion;
	public long Uptime;
	public long StartTime;

	public int ThreadCount;
	public int PeakThreadCount;
	public long TotalStartedThreadCount;
	public int DaemonThreadCount;
	/**
	 * Elements are this package's ThreadInfo, not java.lang.management.ThreadInfo, so the array
	 * can be serialized.
	 */
	public ThreadInfo[] threadInfos;

	public long CommittedVirtualMemorySize;
	public long TotalSwapSpaceSize;
	public long FreeSwapSpaceSize;
	public long ProcessCpuTime;
	public long FreePhysicalMemorySize;
	public long TotalPhysicalMemorySize;
	public float CpuUsage;

	/**
	 * A shallow copy: the fields are shared with this object.
	 */
	@Override
	public SystemInformation clone() {
		try {
			return (SystemInformation) super.clone();
		} catch (CloneNotSupportedException ex) {
			// Cannot happen while the class implements Cloneable; rethrown unchecked so clone
			// needs no throws clause.
			throw new IllegalStateException(ex);
		}
	}
}
