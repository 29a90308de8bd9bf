/*
 * Plain public-field holder for a command's ID, text and description.
 */
package meldevel.gateway.core.gw;

public class CommandRecord
{
  public String strCommandID;
  public String strCommand;
  public String strDescription; /** Long description */
}
