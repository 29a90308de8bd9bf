-- Plainest data for the shipped configuration (AppName GATEWAY): one ClusterListener gateway on
-- port 9100, one EchoDispatcher serving server 1, and user admin / password admin.
SET sql_mode = ORACLE;

INSERT INTO GW_APP (APP_ID, NAME) VALUES (1, 'GATEWAY');

-- dispatcher 101: EchoDispatcher, server 1 of type ECHO
INSERT INTO GW_DISPATCHER_TYPE (DSP_TYPE_ID, NAME, DESCRIPTION) VALUES ('ECHO', 'Echo', 'Answers without a network element');
INSERT INTO GW_DISPATCHER (DSP_ID, APP_ID, DSP_TYPE_ID, NAME, CLASS_NAME, STARTUP_TYPE)
  VALUES (101, 1, 'ECHO', 'EchoDispatcher', 'meldevel.gateway.core.dsp.EchoDispatcher', 1);
INSERT INTO GW_DISPATCHER_PARAM (DSP_ID, NAME, VALUE)
  SELECT 101, 'SplitNumber', '1' FROM DUAL
  UNION ALL SELECT 101, 'ChannelSpeed', '0' FROM DUAL
  UNION ALL SELECT 101, 'IdleInterval', '10' FROM DUAL
  UNION ALL SELECT 101, 'KeepAliveInterval', '0' FROM DUAL
  UNION ALL SELECT 101, 'MaxDelay', '1800' FROM DUAL
  UNION ALL SELECT 101, 'logging-command-process', 'y' FROM DUAL
  UNION ALL SELECT 101, 'EchoMessage', 'OK' FROM DUAL
  UNION ALL SELECT 101, 'TransactionDuration', '0' FROM DUAL;
INSERT INTO GW_SERVER (SRV_ID, NAME, DESCRIPTION) VALUES (1, 'ECHO', 'Echo server');
INSERT INTO GW_SERVER_DISPATCHER (SRV_ID, DSP_ID) VALUES (1, 101);

-- gateway 201: ClusterListener on SocketReceptionist + ClusterSocketChannel, port 9100
INSERT INTO GW_GATEWAY_TYPE (GW_TYPE_ID) VALUES ('CLUSTER');
INSERT INTO GW_GATEWAY (GATEWAY_ID, APP_ID, GW_TYPE_ID, NAME, CLASS_NAME, STARTUP_TYPE)
  VALUES (201, 1, 'CLUSTER', 'ClusterListener', 'meldevel.gateway.subsystem.cluster.listener.ClusterListener', 1);
INSERT INTO GW_GATEWAY_PARAM (GATEWAY_ID, NAME, VALUE)
  SELECT 201, 'ReceptionistClass', 'meldevel.gateway.core.gw.SocketReceptionist' FROM DUAL
  UNION ALL SELECT 201, 'ChannelClass', 'meldevel.gateway.subsystem.cluster.listener.ClusterSocketChannel' FROM DUAL
  UNION ALL SELECT 201, 'Port', '9100' FROM DUAL
  UNION ALL SELECT 201, 'TcpAcceptors', '1' FROM DUAL
  UNION ALL SELECT 201, 'ThreadNumber', '4' FROM DUAL
  UNION ALL SELECT 201, 'MaxConnection', '100' FROM DUAL
  UNION ALL SELECT 201, 'LoginPerSecond', '30' FROM DUAL
  UNION ALL SELECT 201, 'UserLoginPerSecond', '5' FROM DUAL
  UNION ALL SELECT 201, 'ExpireDuration', '300' FROM DUAL
  UNION ALL SELECT 201, 'GatewaySpeed', '0' FROM DUAL
  UNION ALL SELECT 201, 'TPS', '0' FROM DUAL
  UNION ALL SELECT 201, 'WarningTPS', '0' FROM DUAL
  UNION ALL SELECT 201, 'TPSSampleSize', '500' FROM DUAL
  UNION ALL SELECT 201, 'TPSSampleDuration', '0' FROM DUAL
  UNION ALL SELECT 201, 'TPSChecking', 'NONE' FROM DUAL
  UNION ALL SELECT 201, 'OverloadAction', 'REJECT' FROM DUAL
  UNION ALL SELECT 201, 'IdleInterval', '10' FROM DUAL
  UNION ALL SELECT 201, 'NoConnectionDuration', '0' FROM DUAL
  UNION ALL SELECT 201, 'MessageTimeout', '30' FROM DUAL
  UNION ALL SELECT 201, 'Synchronize', 'N' FROM DUAL
  UNION ALL SELECT 201, 'CheckPrivilege', 'N' FROM DUAL
  UNION ALL SELECT 201, 'LockProcessing', 'N' FROM DUAL;

-- command ECHO on gateways of type CLUSTER
INSERT INTO GW_COMMAND (CMD_ID, DESCRIPTION, STATUS) VALUES (1, 'Echo test command', 1);
INSERT INTO GW_GATEWAY_TYPE_COMMAND (GW_TYPE_ID, CMD_ID, COMMAND) VALUES ('CLUSTER', 1, 'ECHO');

-- user 1 admin, password 'admin' as StringUtil.encrypt(pw,"SHA") gives it (lower-case hex SHA-1)
INSERT INTO AM_USER (USER_ID, USER_NAME, PASSWORD, AUTH_METHOD, STATUS, EXPIRE_STATUS, MODIFIED_PASSWORD, PRIORITY)
  VALUES (1, 'admin', 'd033e22ae348aeb5660fc2140aec35850c4da997', 'PASSWORD', 1, 1, SYSDATE, 0);
INSERT INTO AM_ACCESS_TIME (USER_ID, DAY_ID, START_TIME, END_TIME)
  SELECT 1, SEQ, '00:00:00', '23:59:59' FROM (SELECT 1 SEQ FROM DUAL UNION ALL SELECT 2 FROM DUAL UNION ALL
    SELECT 3 FROM DUAL UNION ALL SELECT 4 FROM DUAL UNION ALL SELECT 5 FROM DUAL UNION ALL SELECT 6 FROM DUAL
    UNION ALL SELECT 7 FROM DUAL) D;
INSERT INTO GW_GATEWAY_USER (GATEWAY_ID, USER_ID) VALUES (201, 1);
INSERT INTO GW_COMMAND_USER (CMD_ID, USER_ID) VALUES (1, 1);
INSERT INTO GW_SERVER_USER (SRV_ID, USER_ID) VALUES (1, 1);
INSERT INTO GW_DISPATCHER_TYPE_USER (DSP_TYPE_ID, USER_ID, DEF) VALUES ('ECHO', 1, 1);
INSERT INTO GW_POLICY (POL_ID, NAME) VALUES (1, '$TPS');
INSERT INTO GW_POLICY_USER (POL_ID, USER_ID, "RANGE") VALUES (1, 1, '0');   -- 0 = no TPS limit

-- management rights: module GATEWAY (the AppName) and GATEWAY.KillSession, all granted to admin
INSERT INTO AM_OBJECT (OBJECT_ID, PARENT_ID, OBJ_TYPE, NAME, DESCRIPTION, STATUS, ORD, INCLUDE_MENU)
  VALUES (1, NULL, 'M', 'GATEWAY', 'Gateway management', 1, 1, 0);
INSERT INTO AM_OBJECT (OBJECT_ID, PARENT_ID, OBJ_TYPE, NAME, DESCRIPTION, STATUS, ORD, INCLUDE_MENU)
  VALUES (2, 1, 'M', 'GATEWAY.KillSession', 'Kill sessions', 1, 2, 0);
INSERT INTO AM_OBJECT_RIGHT (OBJECT_ID, RIGHT_CODE, ACCESS_TYPE)
  SELECT 1, 'LIST_THREAD', 0 FROM DUAL
  UNION ALL SELECT 1, 'START_STOP', 0 FROM DUAL
  UNION ALL SELECT 1, 'UPDATE_PARAM', 0 FROM DUAL
  UNION ALL SELECT 1, 'VIEW_PARAM', 0 FROM DUAL
  UNION ALL SELECT 1, 'K', 0 FROM DUAL
  UNION ALL SELECT 2, 'E', 0 FROM DUAL;
-- the same rights on the modules of the other processes (configuration/cluster/, configuration/replication/)
INSERT INTO AM_OBJECT (OBJECT_ID, PARENT_ID, OBJ_TYPE, NAME, DESCRIPTION, STATUS, ORD, INCLUDE_MENU)
  SELECT 3, NULL, 'M', 'CLUSTER_A', 'Cluster node A management', 1, 1, 0 FROM DUAL
  UNION ALL SELECT 4, 3, 'M', 'CLUSTER_A.KillSession', 'Kill sessions', 1, 2, 0 FROM DUAL
  UNION ALL SELECT 5, NULL, 'M', 'CLUSTER_B', 'Cluster node B management', 1, 1, 0 FROM DUAL
  UNION ALL SELECT 6, 5, 'M', 'CLUSTER_B.KillSession', 'Kill sessions', 1, 2, 0 FROM DUAL
  UNION ALL SELECT 7, NULL, 'M', 'REPLICATION_B', 'Replication peer management', 1, 1, 0 FROM DUAL
  UNION ALL SELECT 8, 7, 'M', 'REPLICATION_B.KillSession', 'Kill sessions', 1, 2, 0 FROM DUAL;
INSERT INTO AM_OBJECT_RIGHT (OBJECT_ID, RIGHT_CODE, ACCESS_TYPE)
  SELECT O.OBJECT_ID, R.RIGHT_CODE, R.ACCESS_TYPE FROM AM_OBJECT O, AM_OBJECT_RIGHT R
  WHERE O.OBJECT_ID > 2 AND R.OBJECT_ID = CASE WHEN O.PARENT_ID IS NULL THEN 1 ELSE 2 END;
INSERT INTO AM_USER_RIGHT (USER_ID, OBJECT_ID, RIGHT_CODE) SELECT 1, OBJECT_ID, RIGHT_CODE FROM AM_OBJECT_RIGHT;

-- global password policies and the configuration change stamp
INSERT INTO AM_GLOBAL_PROPERTY (NAME, VALUE)
  SELECT 'REQUIRE_STRONG_PASSWORD', '0' FROM DUAL
  UNION ALL SELECT 'MINIMUM_PASSWORD_LENGTH', '0' FROM DUAL
  UNION ALL SELECT 'PASSWORD_EXPIRE_DURATION', '0' FROM DUAL;
INSERT INTO AP_PARAM (PAR_TYPE, PAR_NAME, PAR_VALUE, DESCRIPTION)
  VALUES ('SYSTEM', 'CONFIGURATION_LAST_CHANGED', TO_CHAR(SYSDATE, 'YYYYMMDDHH24MISS'), 'Last configuration change');
-- Script translators and the gateway-side script flow.
-- Dispatchers 111 (SCRIPT, ScriptableTranslator) and 112 (SCRIPT2, ScriptTranslator) serve servers
-- 11 and 12 to cluster channels; gateway 211 on port 9110 runs ScriptFlowProcessor (group FLOW).
-- A Translator value is a table: "\n" and "\t" below are MariaDB escapes, "\\n" a newline escaped
-- inside the cell.
INSERT INTO GW_DISPATCHER (DSP_ID, APP_ID, DSP_TYPE_ID, NAME, CLASS_NAME, STARTUP_TYPE)
  SELECT 111, 1 APP_ID, 'ECHO', 'ScriptDispatcher', 'meldevel.gateway.core.dsp.EchoDispatcher', 1 FROM DUAL
  UNION ALL SELECT 112, 1, 'ECHO', 'Script2Dispatcher', 'meldevel.gateway.core.dsp.EchoDispatcher', 1 FROM DUAL;
INSERT INTO GW_DISPATCHER_PARAM (DSP_ID, NAME, VALUE)
  SELECT D.DSP_ID, P.NAME, P.VALUE FROM GW_DISPATCHER D, GW_DISPATCHER_PARAM P WHERE D.DSP_ID IN (111, 112) AND P.DSP_ID = 101;
INSERT INTO GW_DISPATCHER_PARAM (DSP_ID, NAME, VALUE)
  SELECT 111, 'Translator', '[Row]\n\tColumn0 = meldevel.gateway.core.translator.ScriptableTranslator\n\tColumn1 = ECHO10' FROM DUAL
  UNION ALL SELECT 112, 'Translator', '[Row]\n\tColumn0 = meldevel.gateway.core.translator.ScriptTranslator\n\tColumn1 = ScriptGroup=S2\\nMessageChannel=meldevel.gateway.subsystem.cluster.listener.ClusterChannel' FROM DUAL;
INSERT INTO GW_SERVER (SRV_ID, NAME, DESCRIPTION)
  SELECT 11, 'SCRIPT', 'Answered by script ECHO10' FROM DUAL
  UNION ALL SELECT 12, 'SCRIPT2', 'Answered by script group S2' FROM DUAL;
INSERT INTO GW_SERVER_DISPATCHER (SRV_ID, DSP_ID)
  SELECT 11, 111 FROM DUAL UNION ALL SELECT 12, 112 FROM DUAL;
INSERT INTO GW_GATEWAY (GATEWAY_ID, APP_ID, GW_TYPE_ID, NAME, CLASS_NAME, STARTUP_TYPE)
  VALUES (211, 1, 'CLUSTER', 'ScriptFlowListener', 'meldevel.gateway.subsystem.cluster.listener.ClusterListener', 1);
INSERT INTO GW_GATEWAY_PARAM (GATEWAY_ID, NAME, VALUE)
  SELECT 211, NAME, VALUE FROM GW_GATEWAY_PARAM WHERE GATEWAY_ID = 201 AND NAME <> 'Port'
  UNION ALL SELECT 211, 'Port', '9110' FROM DUAL
  UNION ALL SELECT 211, 'ProcessorClass', 'meldevel.gateway.core.translator.ScriptFlowProcessor' FROM DUAL
  UNION ALL SELECT 211, 'ProcessorParameter', 'ScriptGroup=FLOW' FROM DUAL;
-- SCRIPT: one class body per script id, answering cluster channels
INSERT INTO GW_TRANSLATOR_SCRIPT (SCRIPT_ID, SCRIPT, MC_CLASS, CHANGED_TIME) VALUES ('ECHO10',
'public GatewayMessage processMessage(MessageContext ctx, Dispatcher thr) {
	meldevel.gateway.subsystem.cluster.ClusterMessage req = (meldevel.gateway.subsystem.cluster.ClusterMessage) ctx.getRequest();
	meldevel.gateway.subsystem.cluster.ClusterMessage res = new meldevel.gateway.subsystem.cluster.ClusterMessage();
	res.setParameter("requestid", req.getParameter("requestid"));
	res.setParameter("message", "echo " + req.getValue("text") + " by " + thr.getDispatcherManager().getThreadName());
	return res;
}', 'meldevel.gateway.subsystem.cluster.listener.ClusterChannel', TO_CHAR(SYSDATE, 'YYYYMMDDHH24MISS'));
-- SCRIPT2: group S2 answers commands for ScriptTranslator (one stored in upper case), group FLOW
-- runs in gateway 211 before its channel
INSERT INTO GW_SCRIPT (SCR_ID, SCRIPT_TYPE, SCRIPT_GROUP, STATUS)
  SELECT 10, 'meldevel.gateway.core.translator.CommandHandler', 'S2', 1 FROM DUAL
  UNION ALL SELECT 11, 'meldevel.gateway.core.translator.GatewayCommandHandler', 'FLOW', 1 FROM DUAL;
INSERT INTO GW_SCRIPT_DETAIL (SCR_ID_DTL, SCR_ID, COMMAND, SCRIPT, LAST_UPDATED)
  SELECT 101, 10, 'hello',
'public GatewayMessage invoke(Map mapRequest, MessageContext ctx, Dispatcher thr, ScriptTranslator tr) throws Exception {
	meldevel.gateway.subsystem.cluster.ClusterMessage res = new meldevel.gateway.subsystem.cluster.ClusterMessage();
	res.setParameter("message", "hello " + ScriptTranslator.loadVar(mapRequest.get("name"), "name is missing"));
	return res;
}', SYSDATE FROM DUAL
  UNION ALL SELECT 102, 10, 'BALANCE',
'public GatewayMessage invoke(Map mapRequest, MessageContext ctx, Dispatcher thr, ScriptTranslator tr) throws Exception {
	meldevel.gateway.subsystem.cluster.ClusterMessage res = new meldevel.gateway.subsystem.cluster.ClusterMessage();
	res.setParameter("message", "balance " + ScriptTranslator.loadInteger(mapRequest.get("amount"), "amount is invalid"));
	return res;
}', SYSDATE FROM DUAL
  UNION ALL SELECT 111, 11, 'flow',
'public boolean invoke(Map mapRequest, MessageContext ctx, MessageChannel ch, ScriptFlowProcessor p) throws Exception {
	meldevel.gateway.subsystem.cluster.ClusterMessage req = (meldevel.gateway.subsystem.cluster.ClusterMessage) ctx.getRequest();
	meldevel.gateway.subsystem.cluster.ClusterMessage res = new meldevel.gateway.subsystem.cluster.ClusterMessage();
	res.setParameter("requestid", req.getParameter("requestid"));
	res.setParameter("message", "flow " + ctx.getCommand() + " on " + ch.getGateway().getThreadName());
	ctx.setStatus("0");
	ch.doSendMessage(ctx, res);
	return true;
}', SYSDATE FROM DUAL;
COMMIT;

-- User 2 guest / password 'guest', allowed at all times but without any management right
INSERT INTO AM_USER (USER_ID, USER_NAME, PASSWORD, AUTH_METHOD, STATUS, EXPIRE_STATUS, MODIFIED_PASSWORD, PRIORITY)
  VALUES (2, 'guest', '35675e68f4b5af7b995d9205ad0fc43842f16450', 'PASSWORD', 1, 1, SYSDATE, 0);
INSERT INTO AM_ACCESS_TIME (USER_ID, DAY_ID, START_TIME, END_TIME)
  SELECT 2, DAY_ID, START_TIME, END_TIME FROM AM_ACCESS_TIME WHERE USER_ID = 1;

-- Data of the request handlers (server.txt Handlers); admin's ECHO to server 1 passes them.
-- IsdnRangeBlocker: ISDNs (as the client sends them) refused, a low-high range or a wildcard
INSERT INTO AP_PARAM (PAR_TYPE, PAR_NAME, PAR_VALUE, DESCRIPTION)
  SELECT 'ISDN_BLOCK', 'BLOCK_1', '912900000-912900999', 'Blocked range' FROM DUAL
  UNION ALL SELECT 'ISDN_BLOCK', 'BLOCK_2', '0988*', 'Blocked prefix' FROM DUAL;
-- MultiKeyRouter(v2): a request without a server id is routed by its msisdn and its command ($CMD$)
INSERT INTO GW_ROUTE_TYPE (ROUTE_TYPE_ID, NAME, POS_ORDER, SCAN_TYPE)
  SELECT 701, 'msisdn', 1, 0 FROM DUAL UNION ALL SELECT 702, '$CMD$', 2, 0 FROM DUAL;
INSERT INTO GW_ROUTE (ROUTE_ID, ROUTE_TYPE_ID, STATUS) SELECT 701, 701 ROUTE_TYPE_ID, 1 FROM DUAL UNION ALL SELECT 702, 702, 1 FROM DUAL;
INSERT INTO GW_ROUTE_DETAIL (ROUTE_ID, ROUTE_VALUE, STA_DATE, END_DATE)
  SELECT 701, '912000000-912999999', NULL, NULL END_DATE FROM DUAL
  UNION ALL SELECT 701, '98*', NULL, NULL FROM DUAL
  UNION ALL SELECT 702, 'echo', NULL, NULL FROM DUAL;
INSERT INTO GW_ROUTE_SERVER (ROUTE_ID, SRV_ID) SELECT 701, 1 FROM DUAL UNION ALL SELECT 702, 1 FROM DUAL;
-- policies a user is given in GW_POLICY_USER.RANGE: CommandFilter's delay in seconds, IsdnFilter's
-- msisdn wildcards (comma list), and ValueRestriction's allowed AMOUNT values on ECHO (ranges/wildcards)
INSERT INTO GW_POLICY (POL_ID, NAME)
  SELECT 701, '$FILTER_COMMAND_DELAY' FROM DUAL
  UNION ALL SELECT 702, '$ISDN_FILTER' FROM DUAL
  UNION ALL SELECT 703, 'AMOUNT' FROM DUAL;
INSERT INTO GW_POLICY_COMMAND (POL_ID, CMD_ID) VALUES (703, 1);
COMMIT;

-- The EchoDispatcher's translator. No translator of the gateway answers a ClusterChannel request
-- by itself (ClusterTranslator hands it on to a translator of the peer's client channel), so the
-- SCRIPT subsystem's ScriptableTranslator runs script ECHO: it answers the cluster request with the
-- dispatcher's EchoMessage and the raw request.
INSERT INTO GW_DISPATCHER_PARAM (DSP_ID, NAME, VALUE) VALUES (101, 'Translator', '[Row]
	Column0 = meldevel.gateway.core.translator.ScriptableTranslator
	Column1 = ECHO
');
INSERT INTO GW_TRANSLATOR_SCRIPT (SCRIPT_ID, SCRIPT, MC_CLASS, CHANGED_TIME) VALUES ('ECHO', 'public GatewayMessage processMessage(MessageContext ctx, Dispatcher thr) {
	meldevel.gateway.subsystem.cluster.ClusterMessage req = (meldevel.gateway.subsystem.cluster.ClusterMessage) ctx.getRequest();
	String strRaw = req.getRawMessage() == null ? "" : req.getRawMessage().getContent();
	meldevel.gateway.subsystem.cluster.ClusterMessage res = new meldevel.gateway.subsystem.cluster.ClusterMessage(
		new PlainMessage(((EchoDispatcherSplit) thr).getEchoMessage() + " " + strRaw));
	res.setParameter("requestid", ctx.getRequestID());
	res.setParameter("command", ctx.getCommand());
	ctx.setStatus("0");
	return res;
}', 'meldevel.gateway.subsystem.cluster.listener.ClusterChannel', '1');
COMMIT;

-- Status classifier rule for the cluster replies: errors the gateway raises itself
-- ("[GW]..." - no dispatcher, time-out in queue) are definite failures; other errors fall back to -1
INSERT INTO AP_PARAM (PAR_TYPE, PAR_NAME, PAR_VALUE, DESCRIPTION)
  VALUES ('STATUS_CLASSIFIER', '[GW]', '1', 'Refused by the gateway');
COMMIT;

-- The cluster example pair (configuration/cluster/a.txt and b.txt). Node A (CLUSTER_A):
-- ClusterListener 921 on port 9201 for clients, EchoDispatcher 912 serving server 901, and
-- ClusterDispatcher 911 to node B (Node CLUSTER_B names B in A's queue). Node B (CLUSTER_B):
-- ClusterListener 922 on port 9202, where A logs in, and EchoDispatcher 913 serving servers 901
-- and 902 through its ClusterTranslator, which hands the forwarded request to script CLUSTER_ECHO.
INSERT INTO GW_APP (APP_ID, NAME) SELECT 901, 'CLUSTER_A' FROM DUAL UNION ALL SELECT 902, 'CLUSTER_B' FROM DUAL;
INSERT INTO GW_GATEWAY (GATEWAY_ID, APP_ID, GW_TYPE_ID, NAME, CLASS_NAME, STARTUP_TYPE)
  SELECT 921, 901, 'CLUSTER', 'ClusterListenerA', 'meldevel.gateway.subsystem.cluster.listener.ClusterListener', 1 FROM DUAL
  UNION ALL SELECT 922, 902, 'CLUSTER', 'ClusterListenerB', 'meldevel.gateway.subsystem.cluster.listener.ClusterListener', 1 FROM DUAL;
INSERT INTO GW_GATEWAY_PARAM (GATEWAY_ID, NAME, VALUE)
  SELECT G.GATEWAY_ID, P.NAME, P.VALUE FROM GW_GATEWAY G, GW_GATEWAY_PARAM P WHERE G.GATEWAY_ID IN (921, 922) AND P.GATEWAY_ID = 201 AND P.NAME <> 'Port'
  UNION ALL SELECT 921, 'Port', '9201' FROM DUAL UNION ALL SELECT 922, 'Port', '9202' FROM DUAL;
INSERT INTO GW_DISPATCHER_TYPE (DSP_TYPE_ID, NAME, DESCRIPTION) VALUES ('CLUSTER', 'Cluster', 'Another gateway node');
INSERT INTO GW_DISPATCHER (DSP_ID, APP_ID, DSP_TYPE_ID, NAME, CLASS_NAME, STARTUP_TYPE)
  SELECT 911, 901, 'CLUSTER', 'ClusterDispatcherB', 'meldevel.gateway.subsystem.cluster.dispatcher.ClusterDispatcher', 1 FROM DUAL
  UNION ALL SELECT 912, 901, 'ECHO', 'EchoDispatcherA', 'meldevel.gateway.core.dsp.EchoDispatcher', 1 FROM DUAL
  UNION ALL SELECT 913, 902, 'ECHO', 'EchoDispatcherB', 'meldevel.gateway.core.dsp.EchoDispatcher', 1 FROM DUAL;
-- Timeout (s) is the socket's read time-out, so it exceeds KeepAliveInterval (s); a lost connection
-- is made again after DelayTime (s); WeightBased 1-100
INSERT INTO GW_DISPATCHER_PARAM (DSP_ID, NAME, VALUE)
  SELECT 911, 'Host', '127.0.0.1' FROM DUAL
  UNION ALL SELECT 911, 'Port', '9202' FROM DUAL
  UNION ALL SELECT 911, 'Timeout', '60' FROM DUAL
  UNION ALL SELECT 911, 'Node', 'CLUSTER_B' FROM DUAL
  UNION ALL SELECT 911, 'WeightBased', '100' FROM DUAL
  UNION ALL SELECT 911, 'MappingClusterMessage', 'N' FROM DUAL
  UNION ALL SELECT 911, 'KeepAliveInterval', '20' FROM DUAL
  UNION ALL SELECT 911, 'DelayTime', '5' FROM DUAL
  UNION ALL SELECT 911, 'Translator', '[Row]\n\tColumn0 = meldevel.gateway.subsystem.cluster.dispatcher.ClusterTranslator' FROM DUAL
  UNION ALL SELECT 912, 'EchoMessage', 'Answered by A' FROM DUAL
  UNION ALL SELECT 912, 'Translator', '[Row]\n\tColumn0 = meldevel.gateway.core.translator.ScriptableTranslator\n\tColumn1 = CLUSTER_ECHO' FROM DUAL
  UNION ALL SELECT 913, 'EchoMessage', 'Answered by B' FROM DUAL
  UNION ALL SELECT 913, 'Translator', '[Row]\n\tColumn0 = meldevel.gateway.subsystem.cluster.dispatcher.ClusterTranslator\n[Row]\n\tColumn0 = meldevel.gateway.core.translator.ScriptableTranslator\n\tColumn1 = CLUSTER_ECHO' FROM DUAL;
INSERT INTO GW_DISPATCHER_PARAM (DSP_ID, NAME, VALUE)
  SELECT D.DSP_ID, P.NAME, P.VALUE FROM GW_DISPATCHER D, GW_DISPATCHER_PARAM P WHERE D.DSP_ID IN (911, 912, 913) AND P.DSP_ID = 101
    AND P.NAME IN ('SplitNumber', 'ChannelSpeed', 'IdleInterval', 'MaxDelay', 'logging-command-process')
  UNION ALL SELECT D.DSP_ID, P.NAME, P.VALUE FROM GW_DISPATCHER D, GW_DISPATCHER_PARAM P WHERE D.DSP_ID IN (912, 913) AND P.DSP_ID = 101
    AND P.NAME IN ('KeepAliveInterval', 'TransactionDuration');
INSERT INTO GW_SERVER (SRV_ID, NAME, DESCRIPTION)
  SELECT 901, 'ECHO_AB', 'Echo server on nodes A and B' FROM DUAL UNION ALL SELECT 902, 'ECHO_B', 'Echo server on node B' FROM DUAL;
INSERT INTO GW_SERVER_DISPATCHER (SRV_ID, DSP_ID) SELECT 901, 912 FROM DUAL UNION ALL SELECT 901, 913 FROM DUAL UNION ALL SELECT 902, 913 FROM DUAL;
-- answers a request from a cluster channel with the dispatcher's EchoMessage
INSERT INTO GW_TRANSLATOR_SCRIPT (SCRIPT_ID, SCRIPT, MC_CLASS, CHANGED_TIME) VALUES ('CLUSTER_ECHO',
'public GatewayMessage processMessage(MessageContext ctx, Dispatcher thr) {
	meldevel.gateway.subsystem.cluster.ClusterMessage req = (meldevel.gateway.subsystem.cluster.ClusterMessage) ctx.getRequest();
	meldevel.gateway.subsystem.cluster.ClusterMessage res = new meldevel.gateway.subsystem.cluster.ClusterMessage();
	res.setParameter("requestid", req.getParameter("requestid"));
	res.setParameter("command", req.getParameter("command"));
	res.setParameter("message", ((EchoDispatcherSplit) thr).getEchoMessage());
	ctx.setStatus("0");
	return res;
}', 'meldevel.gateway.subsystem.cluster.listener.ClusterChannel', TO_CHAR(SYSDATE, 'YYYYMMDDHH24MISS'));
COMMIT;

-- The other receptionists, on the rows of gateway 201 (ports 9120-9123).
-- 221: ClusterListener on NioSocketReceptionist + ClusterNioSocketChannel, port 9120
-- 222: HTTP on ServletReceptionist (Jetty 6), http://127.0.0.1:9121/gateway/..., answered by the
--      servlet Jetty ships for JSP requests; ServletMessageChannel only names the (Gateway, Servlet)
--      constructor the receptionist checks
-- 223, 224: ReplicableGateway peers of one JGroups group (configuration/tcp.xml, loopback): 223
--      loaded stopped (STARTUP_TYPE 2), 224 started by its own process (REPLICATION_B,
--      configuration/replication/b.txt)
INSERT INTO GW_APP (APP_ID, NAME) VALUES (903, 'REPLICATION_B');
INSERT INTO GW_GATEWAY (GATEWAY_ID, APP_ID, GW_TYPE_ID, NAME, CLASS_NAME, STARTUP_TYPE)
  SELECT 221, 1 APP_ID, 'CLUSTER', 'NioClusterListener', 'meldevel.gateway.subsystem.cluster.listener.ClusterListener', 1 FROM DUAL
  UNION ALL SELECT 222, 1, 'CLUSTER', 'ServletGateway', 'meldevel.gateway.core.gw.Gateway', 1 FROM DUAL
  UNION ALL SELECT 223, 1, 'CLUSTER', 'ReplicableGatewayA', 'meldevel.gateway.core.gw.replication.ReplicableGateway', 2 FROM DUAL
  UNION ALL SELECT 224, 903, 'CLUSTER', 'ReplicableGatewayB', 'meldevel.gateway.core.gw.replication.ReplicableGateway', 1 FROM DUAL;
INSERT INTO GW_GATEWAY_PARAM (GATEWAY_ID, NAME, VALUE)
  SELECT G.GATEWAY_ID, P.NAME, P.VALUE FROM GW_GATEWAY G, GW_GATEWAY_PARAM P
  WHERE G.GATEWAY_ID IN (221, 222, 223, 224) AND P.GATEWAY_ID = 201 AND P.NAME NOT IN ('ReceptionistClass', 'ChannelClass', 'Port');
INSERT INTO GW_GATEWAY_PARAM (GATEWAY_ID, NAME, VALUE)
  SELECT 221, 'ReceptionistClass', 'meldevel.gateway.core.gw.nio.NioSocketReceptionist' FROM DUAL
  UNION ALL SELECT 221, 'ChannelClass', 'meldevel.gateway.subsystem.cluster.listener.ClusterNioSocketChannel' FROM DUAL
  UNION ALL SELECT 221, 'Port', '9120' FROM DUAL
  UNION ALL SELECT 222, 'ReceptionistClass', 'meldevel.gateway.core.gw.servlet.ServletReceptionist' FROM DUAL
  UNION ALL SELECT 222, 'ChannelClass', 'meldevel.gateway.core.gw.servlet.ServletMessageChannel' FROM DUAL
  UNION ALL SELECT 222, 'ServletClass', 'org.mortbay.servlet.NoJspServlet' FROM DUAL
  UNION ALL SELECT 222, 'ContextPath', '/gateway' FROM DUAL
  UNION ALL SELECT 222, 'ServletContext', '/*' FROM DUAL
  UNION ALL SELECT 222, 'Port', '9121' FROM DUAL
  UNION ALL SELECT 222, 'Tcp-Acceptors', '1' FROM DUAL
  UNION ALL SELECT 222, 'Tcp-SoLingerTime', '-1' FROM DUAL
  UNION ALL SELECT 222, 'Tcp-MaxIdleTime', '30000' FROM DUAL
  UNION ALL SELECT 222, 'Tcp-MaxThread', '10' FROM DUAL
  UNION ALL SELECT 222, 'Tcp-MinThread', '2' FROM DUAL
  UNION ALL SELECT G.GATEWAY_ID, P.NAME, P.VALUE FROM GW_GATEWAY G, (
      SELECT 'ReceptionistClass' NAME, 'meldevel.gateway.core.gw.SocketReceptionist' VALUE FROM DUAL
      UNION ALL SELECT 'ChannelClass', 'meldevel.gateway.subsystem.cluster.listener.ReplicableClusterSocketChannel' FROM DUAL
      UNION ALL SELECT 'Replicable', 'Y' FROM DUAL
      UNION ALL SELECT 'ReplicationGroup', 'GATEWAY-SESSIONS' FROM DUAL
      UNION ALL SELECT 'ReplicationTimeout', '5' FROM DUAL
      UNION ALL SELECT 'ReplicationBlocking', 'N' FROM DUAL
      UNION ALL SELECT 'ReplicationUpdateDelay', '180' FROM DUAL
      UNION ALL SELECT 'ReplicationConfigFile', 'configuration/tcp.xml' FROM DUAL) P
    WHERE G.GATEWAY_ID IN (223, 224)
  UNION ALL SELECT 223, 'Port', '9122' FROM DUAL
  UNION ALL SELECT 224, 'Port', '9123' FROM DUAL;
COMMIT;
