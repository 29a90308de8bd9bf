/*
 * Declares the health monitor subsystem: its lookup name and getters for the latest cached system
 * and gateway information.
 */
package meldevel.gateway.subsystem.management;

import meldevel.gateway.management.data.GatewayInformation;
import meldevel.gateway.management.data.SystemInformation;
import meldevel.gateway.subsystem.SubSystem;

public interface SystemMonitorSS extends SubSystem
{
  public static final String SUB_SYSTEM_NAME = "SYSTEM_HEALTH_MONITOR";
  
  public SystemInformation getSystemInformation();
  public GatewayInformation getGatewayInformation();
}
