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

-- management rights: module GATEWAY (the AppName) and GATEWAY.KillSession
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
INSERT INTO AM_USER_RIGHT (USER_ID, OBJECT_ID, RIGHT_CODE) SELECT 1, OBJECT_ID, RIGHT_CODE FROM AM_OBJECT_RIGHT;

-- global password policies and the configuration change stamp
INSERT INTO AM_GLOBAL_PROPERTY (NAME, VALUE)
  SELECT 'REQUIRE_STRONG_PASSWORD', '0' FROM DUAL
  UNION ALL SELECT 'MINIMUM_PASSWORD_LENGTH', '0' FROM DUAL
  UNION ALL SELECT 'PASSWORD_EXPIRE_DURATION', '0' FROM DUAL;
INSERT INTO AP_PARAM (PAR_TYPE, PAR_NAME, PAR_VALUE, DESCRIPTION)
  VALUES ('SYSTEM', 'CONFIGURATION_LAST_CHANGED', TO_CHAR(SYSDATE, 'YYYYMMDDHH24MISS'), 'Last configuration change');
COMMIT;

-- issue 5: user 2 guest / password 'guest', allowed at all times but without any management right
INSERT INTO AM_USER (USER_ID, USER_NAME, PASSWORD, AUTH_METHOD, STATUS, EXPIRE_STATUS, MODIFIED_PASSWORD, PRIORITY)
  VALUES (2, 'guest', '35675e68f4b5af7b995d9205ad0fc43842f16450', 'PASSWORD', 1, 1, SYSDATE, 0);
INSERT INTO AM_ACCESS_TIME (USER_ID, DAY_ID, START_TIME, END_TIME)
  SELECT 2, DAY_ID, START_TIME, END_TIME FROM AM_ACCESS_TIME WHERE USER_ID = 1;
COMMIT;

-- issue 13: the other receptionists, on the rows of gateway 201 (ports 9120-9123).
-- 221: ClusterListener on NioSocketReceptionist + ClusterNioSocketChannel, port 9120
-- 222: HTTP on ServletReceptionist (Jetty 6), http://127.0.0.1:9121/gateway/..., answered by the
--      servlet Jetty ships for JSP requests; ServletMessageChannel only names the (Gateway, Servlet)
--      constructor the receptionist checks
-- 223, 224: ReplicableGateway peers of one JGroups group (configuration/tcp.xml, loopback), loaded
--      stopped (STARTUP_TYPE 2): each stands for a second gateway process
INSERT INTO GW_GATEWAY (GATEWAY_ID, APP_ID, GW_TYPE_ID, NAME, CLASS_NAME, STARTUP_TYPE)
  SELECT 221, 1, 'CLUSTER', 'NioClusterListener', 'meldevel.gateway.subsystem.cluster.listener.ClusterListener', 1 FROM DUAL
  UNION ALL SELECT 222, 1, 'CLUSTER', 'ServletGateway', 'meldevel.gateway.core.gw.Gateway', 1 FROM DUAL
  UNION ALL SELECT 223, 1, 'CLUSTER', 'ReplicableGatewayA', 'meldevel.gateway.core.gw.replication.ReplicableGateway', 2 FROM DUAL
  UNION ALL SELECT 224, 1, 'CLUSTER', 'ReplicableGatewayB', 'meldevel.gateway.core.gw.replication.ReplicableGateway', 2 FROM DUAL;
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
