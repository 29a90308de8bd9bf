package meldevel.gateway.core.gw;

import java.sql.Connection;

/**
 * use in case we need connection to database
 */
public interface ConnectionProperty
{
  /** get database connection */
  public Connection getConnection();

  /** set database connnection */
  public void setConnection(Connection conn);
}
