/*
 * Contract for logging session begin, end and fault events.
 */
package meldevel.gateway.core.log;

public interface SessionLogger {

  void logBegin(SessionContext ctxt);

  void logEnd(SessionContext ctxt);

  void logFault(SessionContext ctxt);

  void setMaxLoggingSize(int sizeinMb);

  SessionContext detachLogRecord(); 

}
