/*
 * Holds one schedule entry: a day ID with start and end time strings.
 */
package meldevel.gateway.core.gw;

public class ScheduleRight
{
  public String mstrDayID;
  public String mstrStartTime;
  public String mstrEndTime;
}
