-- Gateway schema for the MariaDB stand-in of the Oracle database (MariaDB 10.11, sql_mode=ORACLE,
-- lower_case_table_names=1). Loaded by database/mariadb.sh. Only the objects the code's SQL uses.
SET sql_mode = ORACLE;

-- ---------------------------------------------------------------- parameters / policies
CREATE TABLE AP_PARAM (
  PAR_TYPE     VARCHAR2(50)   NOT NULL,      -- 'SYSTEM', 'ISDN_BLOCK'
  PAR_NAME     VARCHAR2(100)  NOT NULL,      -- 'CONFIGURATION_LAST_CHANGED'
  PAR_VALUE    VARCHAR2(1000),               -- 'YYYYMMDDHH24MISS' text, ISDN pattern or 'low-high'
  DESCRIPTION  VARCHAR2(500)
);
CREATE INDEX AP_PARAM_I1 ON AP_PARAM (PAR_TYPE, PAR_NAME);

CREATE TABLE AM_GLOBAL_PROPERTY (
  NAME   VARCHAR2(100) NOT NULL PRIMARY KEY,  -- REQUIRE_STRONG_PASSWORD, MINIMUM_PASSWORD_LENGTH, PASSWORD_EXPIRE_DURATION
  VALUE  VARCHAR2(1000)
);

-- ---------------------------------------------------------------- users / groups / rights
CREATE TABLE AM_USER (
  USER_ID            NUMBER(19)    NOT NULL PRIMARY KEY,
  USER_NAME          VARCHAR2(100) NOT NULL,
  PASSWORD           VARCHAR2(200),          -- StringUtil.encrypt(pwd,"SHA") text
  AUTH_METHOD        VARCHAR2(50),
  STATUS             NUMBER(2),              -- NVL(STATUS,1)>0 means active
  EXPIRE_STATUS      NUMBER(2),
  MODIFIED_PASSWORD  DATE,                   -- DATE = DATETIME in ORACLE mode
  PRIORITY           NUMBER(10)
);
CREATE TABLE AM_GROUP (
  GROUP_ID   NUMBER(19) NOT NULL PRIMARY KEY,
  PARENT_ID  NUMBER(19),
  STATUS     NUMBER(2)
);
CREATE TABLE AM_GROUP_USER (
  GROUP_ID  NUMBER(19) NOT NULL,
  USER_ID   NUMBER(19) NOT NULL,
  PRIMARY KEY (GROUP_ID, USER_ID)
);
CREATE TABLE AM_OBJECT (
  OBJECT_ID     NUMBER(19)    NOT NULL PRIMARY KEY,
  PARENT_ID     NUMBER(19),
  OBJ_TYPE      VARCHAR2(1),                 -- 'G' group, 'M' module
  NAME          VARCHAR2(200) NOT NULL,
  DESCRIPTION   VARCHAR2(500),
  STATUS        NUMBER(2),
  ORD           NUMBER(10),
  INCLUDE_MENU  NUMBER(1),
  CONSTRAINT AM_OBJECT_NAME_UK UNIQUE (NAME)
);
CREATE TABLE AM_OBJECT_RIGHT (
  OBJECT_ID    NUMBER(19)   NOT NULL,
  RIGHT_CODE   VARCHAR2(50) NOT NULL,        -- LIST_THREAD, START_STOP, UPDATE_PARAM, VIEW_PARAM
  ACCESS_TYPE  NUMBER(2),
  PRIMARY KEY (OBJECT_ID, RIGHT_CODE)
);
CREATE SEQUENCE AM_OBJECT_SEQ START WITH 100 INCREMENT BY 1;   -- sample-data.sql uses ids below 100

-- read by the authenticator / user manager: login hours (DAY_ID = index in DBTableAuthenticator.mvtDayID
-- + 1, times 'HH:mm:ss'), allowed addresses (wildcard, ALLOW 0/1; no row = allowed) and module rights
-- (AM_OBJECT.NAME + RIGHT_CODE, e.g. 'GATEWAY' / 'LIST_THREAD') per user or per group
CREATE TABLE AM_ACCESS_TIME (
  USER_ID     NUMBER(19)  NOT NULL,
  DAY_ID      NUMBER(1)   NOT NULL,
  START_TIME  VARCHAR2(8),
  END_TIME    VARCHAR2(8)
);
CREATE TABLE AM_USER_IP (
  USER_ID     NUMBER(19)   NOT NULL,
  IP_ADDRESS  VARCHAR2(50) NOT NULL,
  ALLOW       NUMBER(1)
);
CREATE TABLE AM_USER_RIGHT (
  USER_ID     NUMBER(19)   NOT NULL,
  OBJECT_ID   NUMBER(19)   NOT NULL,
  RIGHT_CODE  VARCHAR2(50) NOT NULL,
  PRIMARY KEY (USER_ID, OBJECT_ID, RIGHT_CODE)
);
CREATE TABLE AM_GROUP_RIGHT (
  GROUP_ID    NUMBER(19)   NOT NULL,
  OBJECT_ID   NUMBER(19)   NOT NULL,
  RIGHT_CODE  VARCHAR2(50) NOT NULL,
  PRIMARY KEY (GROUP_ID, OBJECT_ID, RIGHT_CODE)
);

-- module access log written by LOG_MODULE_ACCESS (table name is an invention: the code only calls the procedure)
CREATE TABLE AM_MODULE_ACCESS (
  USER_ID      VARCHAR2(50),
  MODULE_NAME  VARCHAR2(200),
  IP_ADDRESS   VARCHAR2(50),
  ACCESS_TIME  DATE
);

-- ---------------------------------------------------------------- application / threads
CREATE TABLE GW_APP (
  APP_ID  NUMBER(19)    NOT NULL PRIMARY KEY,
  NAME    VARCHAR2(100) NOT NULL
);
CREATE TABLE GW_DISPATCHER_TYPE (
  DSP_TYPE_ID  VARCHAR2(50)  NOT NULL PRIMARY KEY,
  NAME         VARCHAR2(100),
  DESCRIPTION  VARCHAR2(500)
);
CREATE TABLE GW_DISPATCHER (
  DSP_ID        NUMBER(19)    NOT NULL PRIMARY KEY,
  APP_ID        NUMBER(19),
  DSP_TYPE_ID   VARCHAR2(50),
  NAME          VARCHAR2(200),
  CLASS_NAME    VARCHAR2(500),
  STARTUP_TYPE  NUMBER(2)
);
CREATE TABLE GW_DISPATCHER_PARAM (          -- names handed to GatewayDBStorage (class not in tree)
  DSP_ID  NUMBER(19)    NOT NULL,
  NAME    VARCHAR2(200) NOT NULL,
  VALUE   VARCHAR2(4000),
  PRIMARY KEY (DSP_ID, NAME)
);
CREATE TABLE GW_GATEWAY_TYPE (
  GW_TYPE_ID  VARCHAR2(50) NOT NULL PRIMARY KEY
);
CREATE TABLE GW_GATEWAY (
  GATEWAY_ID    NUMBER(19)    NOT NULL PRIMARY KEY,
  APP_ID        NUMBER(19),
  GW_TYPE_ID    VARCHAR2(50),
  NAME          VARCHAR2(200),
  CLASS_NAME    VARCHAR2(500),
  STARTUP_TYPE  NUMBER(2)
);
CREATE TABLE GW_GATEWAY_PARAM (             -- names handed to GatewayDBStorage (class not in tree)
  GATEWAY_ID  NUMBER(19)    NOT NULL,
  NAME        VARCHAR2(200) NOT NULL,
  VALUE       VARCHAR2(4000),
  PRIMARY KEY (GATEWAY_ID, NAME)
);
CREATE TABLE GW_GATEWAY_GROUP (
  GATEWAY_ID  NUMBER(19) NOT NULL,
  GROUP_ID    NUMBER(19) NOT NULL,
  PRIMARY KEY (GATEWAY_ID, GROUP_ID)
);
CREATE TABLE GW_GATEWAY_USER (
  GATEWAY_ID  NUMBER(19) NOT NULL,
  USER_ID     NUMBER(19) NOT NULL,
  PRIMARY KEY (GATEWAY_ID, USER_ID)
);

-- ---------------------------------------------------------------- commands
CREATE TABLE GW_COMMAND (
  CMD_ID       NUMBER(19)   NOT NULL PRIMARY KEY,
  DESCRIPTION  VARCHAR2(500),
  STATUS       NUMBER(2),                    -- NVL(status,0)=1 means enabled
  DOMAIN       VARCHAR2(100)                 -- compared only when a domain is configured
);
CREATE TABLE GW_GATEWAY_TYPE_COMMAND (
  GW_TYPE_ID  VARCHAR2(50)  NOT NULL,
  CMD_ID      NUMBER(19)    NOT NULL,
  COMMAND     VARCHAR2(200) NOT NULL,        -- the command keyword text
  PRIMARY KEY (GW_TYPE_ID, CMD_ID)
);
CREATE TABLE GW_COMMAND_USER (
  CMD_ID   NUMBER(19) NOT NULL,
  USER_ID  NUMBER(19) NOT NULL,
  PRIMARY KEY (CMD_ID, USER_ID)
);
CREATE TABLE GW_COMMAND_GROUP (
  CMD_ID    NUMBER(19) NOT NULL,
  GROUP_ID  NUMBER(19) NOT NULL,
  PRIMARY KEY (CMD_ID, GROUP_ID)
);

-- ---------------------------------------------------------------- servers / routing
CREATE TABLE GW_SERVER (
  SRV_ID       NUMBER(19)    NOT NULL PRIMARY KEY,
  NAME         VARCHAR2(200),
  DESCRIPTION  VARCHAR2(500)
);
CREATE TABLE GW_SERVER_USER (
  SRV_ID   NUMBER(19) NOT NULL,
  USER_ID  NUMBER(19) NOT NULL,
  PRIMARY KEY (SRV_ID, USER_ID)
);
CREATE TABLE GW_SERVER_GROUP (
  SRV_ID    NUMBER(19) NOT NULL,
  GROUP_ID  NUMBER(19) NOT NULL,
  PRIMARY KEY (SRV_ID, GROUP_ID)
);
CREATE TABLE GW_SERVER_DISPATCHER (
  SRV_ID  NUMBER(19) NOT NULL,
  DSP_ID  NUMBER(19) NOT NULL,
  PRIMARY KEY (SRV_ID, DSP_ID)
);
CREATE TABLE GW_ROUTE_TYPE (
  ROUTE_TYPE_ID  NUMBER(19)    NOT NULL PRIMARY KEY,
  NAME           VARCHAR2(100) NOT NULL,     -- key name looked up in the command values
  POS_ORDER      NUMBER(10),
  SCAN_TYPE      NUMBER(1)                   -- 0,1,2 (null = 0)
);
CREATE TABLE GW_ROUTE (
  ROUTE_ID       NUMBER(19) NOT NULL PRIMARY KEY,
  ROUTE_TYPE_ID  NUMBER(19) NOT NULL,
  STATUS         NUMBER(2)
);
CREATE TABLE GW_ROUTE_DETAIL (
  ROUTE_ID     NUMBER(19)    NOT NULL,
  ROUTE_VALUE  VARCHAR2(200) NOT NULL,       -- wildcard or 'low-high'
  STA_DATE     DATE,
  END_DATE     DATE
);
CREATE INDEX GW_ROUTE_DETAIL_I1 ON GW_ROUTE_DETAIL (ROUTE_ID);
CREATE TABLE GW_ROUTE_USER (
  ROUTE_ID  NUMBER(19) NOT NULL,
  USER_ID   NUMBER(19) NOT NULL,
  PRIMARY KEY (ROUTE_ID, USER_ID)
);
CREATE TABLE GW_ROUTE_GROUP (
  ROUTE_ID  NUMBER(19) NOT NULL,
  GROUP_ID  NUMBER(19) NOT NULL,
  PRIMARY KEY (ROUTE_ID, GROUP_ID)
);
CREATE TABLE GW_ROUTE_SERVER (
  ROUTE_ID  NUMBER(19) NOT NULL,
  SRV_ID    NUMBER(19) NOT NULL,
  PRIMARY KEY (ROUTE_ID, SRV_ID)
);
CREATE TABLE GROUP_SERVER (
  TYPE         VARCHAR2(50)   NOT NULL,
  SRV_IDS      VARCHAR2(1000) NOT NULL,      -- comma separated server ids
  DEST_SRV_ID  VARCHAR2(50)   NOT NULL
);

-- ---------------------------------------------------------------- policies
CREATE TABLE GW_POLICY (
  POL_ID  NUMBER(19)    NOT NULL PRIMARY KEY,
  NAME    VARCHAR2(100) NOT NULL,            -- $TPS, $COMMAND_THRESHOLD, $FILTER_COMMAND_DELAY, ISDN filter, value rules ...
  DOMAIN  VARCHAR2(100)
);
CREATE TABLE GW_POLICY_USER (
  POL_ID   NUMBER(19)     NOT NULL,
  USER_ID  NUMBER(19)     NOT NULL,
  "RANGE"  VARCHAR2(1000),                   -- RANGE is reserved in MariaDB: quoted here; the code reads it as pu.range, which needs no quotes
  PRIMARY KEY (POL_ID, USER_ID)
);
CREATE TABLE GW_POLICY_COMMAND (
  POL_ID  NUMBER(19) NOT NULL,
  CMD_ID  NUMBER(19) NOT NULL,
  PRIMARY KEY (POL_ID, CMD_ID)
);
CREATE TABLE GW_DISPATCHER_TYPE_USER (
  DSP_TYPE_ID  VARCHAR2(50) NOT NULL,
  USER_ID      NUMBER(19)   NOT NULL,
  DEF          NUMBER(1),                    -- 1 = default type of the user
  PRIMARY KEY (DSP_TYPE_ID, USER_ID)
);
-- exactly these 4 columns in this order: the code inserts with "INSERT INTO FILTER_COMMAND VALUES (?,?,?,?)"
CREATE TABLE FILTER_COMMAND (
  USER_ID      VARCHAR2(50)  NOT NULL,
  ISDN         VARCHAR2(50),
  SERVER_TYPE  VARCHAR2(50),
  LAST_TIME    NUMBER(19)                    -- epoch milliseconds
);
CREATE INDEX FILTER_COMMAND_I1 ON FILTER_COMMAND (USER_ID, ISDN, SERVER_TYPE);

-- ---------------------------------------------------------------- scripts / templates
CREATE TABLE GW_TRANSLATOR_SCRIPT (
  SCRIPT_ID     VARCHAR2(100) NOT NULL PRIMARY KEY,
  SCRIPT        CLOB,                        -- CLOB = LONGTEXT in ORACLE mode
  MC_CLASS      VARCHAR2(1000),              -- comma separated class names
  CHANGED_TIME  VARCHAR2(50)                 -- only read back as text
);
CREATE TABLE GW_SCRIPT (
  SCR_ID        NUMBER(19)   NOT NULL PRIMARY KEY,
  SCRIPT_TYPE   VARCHAR2(500),               -- interface class name
  SCRIPT_GROUP  VARCHAR2(200),
  STATUS        NUMBER(2)                    -- unqualified "status != 0": must exist in one table only
);
CREATE TABLE GW_SCRIPT_DETAIL (
  SCR_ID_DTL    NUMBER(19)    NOT NULL PRIMARY KEY,
  SCR_ID        NUMBER(19)    NOT NULL,
  COMMAND       VARCHAR2(200),
  SCRIPT        CLOB,
  LAST_UPDATED  DATE
);
-- V_CMD_TEMPLATE is only ever read; the base table name is an invention
CREATE TABLE GW_CMD_TEMPLATE (
  CMD_TYPE   VARCHAR2(50)   NOT NULL,
  COMMAND    VARCHAR2(200)  NOT NULL,
  CMD_ORDER  NUMBER(10)     NOT NULL,
  TEMPLATE   VARCHAR2(4000),                 -- template text, concatenated over CMD_ORDER
  PRIMARY KEY (CMD_TYPE, COMMAND, CMD_ORDER)
);
CREATE VIEW V_CMD_TEMPLATE AS
  SELECT CMD_TYPE, COMMAND, CMD_ORDER, TEMPLATE FROM GW_CMD_TEMPLATE;

-- ---------------------------------------------------------------- sessions
CREATE TABLE GW_SESSION (
  SESSION_ID      VARCHAR2(50) NOT NULL PRIMARY KEY,
  APP_ID          NUMBER(19),
  USER_ID         VARCHAR2(50),
  USER_NAME       VARCHAR2(100),
  GATEWAY_ID      VARCHAR2(50),
  CLIENT_ADDRESS  VARCHAR2(50),
  LOGIN_TIME      DATE,
  CREATED_TIME    DATE,
  OPEN_TIME       DATE,
  CLOSE_TIME      DATE,
  STATUS          NUMBER(2),
  CLOSE_REASON    NUMBER(5),
  DESCRIPTION     VARCHAR2(2000)
);
CREATE INDEX GW_SESSION_I1 ON GW_SESSION (APP_ID, OPEN_TIME);

-- ---------------------------------------------------------------- export
CREATE TABLE GW_FILE_EXCHANGE (
  FILE_ID            NUMBER(19)    NOT NULL PRIMARY KEY,
  FILE_NAME          VARCHAR2(255) NOT NULL,
  DIRECTION          VARCHAR2(1),            -- 'O' outgoing
  STATUS             NUMBER(2),              -- 1 waiting, 2 exported
  BEGIN_CUTOFF_TIME  DATE,
  END_CUTOFF_TIME    DATE,
  FILE_SIZE          NUMBER(19),
  FILE_MODIFY_DATE   DATE,
  TOTAL_RECORDS      NUMBER(19),
  PROCESSED_RECORDS  NUMBER(19)
);
CREATE SEQUENCE GW_FILE_EXCHANGE_SEQ START WITH 1 INCREMENT BY 1;
-- GatewayExporter requires gw_request in its TableName; exported columns come from configuration
CREATE TABLE GW_REQUEST (
  REQUEST_ID    NUMBER(19) NOT NULL PRIMARY KEY,
  REQUEST_TIME  DATE       NOT NULL,
  EXP_FILE_ID   NUMBER(19),
  USER_NAME     VARCHAR2(100),               -- example export columns
  COMMAND       VARCHAR2(4000)
);
CREATE INDEX GW_REQUEST_I1 ON GW_REQUEST (EXP_FILE_ID, REQUEST_TIME);

-- ---------------------------------------------------------------- procedures (all parameters IN unless marked)
DELIMITER //
CREATE OR REPLACE PROCEDURE LOG_BEGIN_SESSION(
  p_session_id      IN VARCHAR2,
  p_user_id         IN VARCHAR2,
  p_gateway_id      IN VARCHAR2,
  p_client_address  IN VARCHAR2,
  p_app_name        IN VARCHAR2,
  p_user_name       IN VARCHAR2,
  p_login_time      IN DATE,
  p_created_time    IN DATE)
AS
BEGIN
  INSERT INTO GW_SESSION (SESSION_ID, APP_ID, USER_ID, USER_NAME, GATEWAY_ID, CLIENT_ADDRESS,
                          LOGIN_TIME, CREATED_TIME, OPEN_TIME, STATUS)
  VALUES (p_session_id,
          (SELECT MAX(APP_ID) FROM GW_APP WHERE UPPER(NAME) = UPPER(p_app_name)),
          p_user_id, p_user_name, p_gateway_id, p_client_address,
          p_login_time, p_created_time, SYSDATE, 0);
END;
//
CREATE OR REPLACE PROCEDURE LOG_END_SESSION(
  p_session_id  IN VARCHAR2,
  p_reason      IN NUMBER)
AS
BEGIN
  UPDATE GW_SESSION
     SET CLOSE_TIME = SYSDATE, STATUS = 1, CLOSE_REASON = p_reason
   WHERE SESSION_ID = p_session_id AND CLOSE_REASON IS NULL;
END;
//
CREATE OR REPLACE PROCEDURE LOG_FAILURED_SESSION(
  p_session_id      IN VARCHAR2,
  p_user_id         IN VARCHAR2,
  p_user_name       IN VARCHAR2,
  p_gateway_id      IN VARCHAR2,
  p_app_name        IN VARCHAR2,
  p_client_address  IN VARCHAR2,
  p_description     IN VARCHAR2,
  p_login_time      IN DATE,
  p_created_time    IN DATE)
AS
BEGIN
  INSERT INTO GW_SESSION (SESSION_ID, APP_ID, USER_ID, USER_NAME, GATEWAY_ID, CLIENT_ADDRESS,
                          LOGIN_TIME, CREATED_TIME, OPEN_TIME, CLOSE_TIME, STATUS, CLOSE_REASON, DESCRIPTION)
  VALUES (p_session_id,
          (SELECT MAX(APP_ID) FROM GW_APP WHERE UPPER(NAME) = UPPER(p_app_name)),
          p_user_id, p_user_name, p_gateway_id, p_client_address,
          p_login_time, p_created_time, SYSDATE, SYSDATE, 2, 0, SUBSTR(p_description, 1, 2000));
END;
//
CREATE OR REPLACE PROCEDURE LOG_MODULE_ACCESS(
  p_user_id      IN VARCHAR2,
  p_module_name  IN VARCHAR2,
  p_ip_address   IN VARCHAR2)
AS
BEGIN
  INSERT INTO AM_MODULE_ACCESS (USER_ID, MODULE_NAME, IP_ADDRESS, ACCESS_TIME)
  VALUES (p_user_id, p_module_name, p_ip_address, SYSDATE);
END;
//
-- Marks up to p_max_record not yet exported GW_REQUEST rows (last p_last_number_days days,
-- matching the SQL fragment p_filter) with a new GW_FILE_EXCHANGE row in STATUS 1.
-- p_status OUT = 1 when a file row was created (the caller then advances its file sequence).
CREATE OR REPLACE PROCEDURE PREPARE_EXPORT(
  p_file_format       IN  VARCHAR2,
  p_max_record        IN  VARCHAR2,
  p_sequence          IN  VARCHAR2,
  p_last_number_days  IN  VARCHAR2,
  p_filter            IN  VARCHAR2,
  p_status            OUT NUMBER)
AS
  v_file_id  NUMBER(19);
  v_rows     NUMBER(19);
  v_sql      VARCHAR2(8000);
BEGIN
  p_status  := 0;
  v_file_id := GW_FILE_EXCHANGE_SEQ.NEXTVAL;
  v_sql := 'UPDATE GW_REQUEST SET EXP_FILE_ID = ' || v_file_id ||
           ' WHERE EXP_FILE_ID IS NULL AND (' || p_filter || ')';
  IF CAST(p_last_number_days AS SIGNED) > 0 THEN
    v_sql := v_sql || ' AND REQUEST_TIME >= SYSDATE - INTERVAL ' || CAST(p_last_number_days AS SIGNED) || ' DAY';
  END IF;
  IF CAST(p_max_record AS SIGNED) > 0 THEN
    v_sql := v_sql || ' ORDER BY REQUEST_TIME LIMIT ' || CAST(p_max_record AS SIGNED);
  END IF;
  EXECUTE IMMEDIATE v_sql;
  v_rows := SQL%ROWCOUNT;
  IF v_rows > 0 THEN
    INSERT INTO GW_FILE_EXCHANGE (FILE_ID, FILE_NAME, DIRECTION, STATUS, BEGIN_CUTOFF_TIME, END_CUTOFF_TIME)
    SELECT v_file_id,
           REPLACE(REPLACE(REPLACE(p_file_format, '$DATE', TO_CHAR(SYSDATE, 'YYYYMMDD')),
                                                  '$TIME', TO_CHAR(SYSDATE, 'HH24MISS')),
                                                  '$SEQUENCE', p_sequence),
           'O', 1, MIN(REQUEST_TIME), MAX(REQUEST_TIME)
      FROM GW_REQUEST WHERE EXP_FILE_ID = v_file_id;
    p_status := 1;
  END IF;
END;
//
-- Oracle built-ins missing from MariaDB 10.11, as schema functions (only the forms the code uses)
CREATE OR REPLACE FUNCTION TRUNC(p_date IN DATE) RETURN DATE AS
BEGIN
  RETURN CAST(DATE_FORMAT(p_date, '%Y-%m-%d 00:00:00') AS DATETIME);
END;
//
CREATE OR REPLACE FUNCTION TO_DATE(p_text IN VARCHAR2, p_format IN VARCHAR2) RETURN DATE AS
  v_fmt VARCHAR2(100);
BEGIN
  v_fmt := UPPER(p_format);
  v_fmt := REPLACE(v_fmt, 'YYYY', '%Y');
  v_fmt := REPLACE(v_fmt, 'HH24', '%H');
  v_fmt := REPLACE(v_fmt, 'MI',   '%i');
  v_fmt := REPLACE(v_fmt, 'MM',   '%m');
  v_fmt := REPLACE(v_fmt, 'DD',   '%d');
  v_fmt := REPLACE(v_fmt, 'SS',   '%s');
  RETURN STR_TO_DATE(p_text, v_fmt);
END;
//
DELIMITER ;

-- Transaction log columns written by DBTransactionLogger (one GW_REQUEST row per request)
ALTER TABLE GW_REQUEST ADD (
  RESPONSE_TIME      DATE,
  SESSION_ID         VARCHAR2(50),
  USER_ID            VARCHAR2(50),
  GATEWAY_ID         VARCHAR2(50),
  DSP_ID             VARCHAR2(50),
  CMD_ID             VARCHAR2(50),
  ISDN               VARCHAR2(50),
  STATUS             VARCHAR2(20),
  ERROR_LEVEL        VARCHAR2(20),
  ERROR_DESC         VARCHAR2(2000),
  REQUEST            CLOB,
  RESPONSE           CLOB,
  SERVER_REQUEST     CLOB,
  SERVER_RESPONSE    CLOB,
  AMOUNT             VARCHAR2(50),
  BONUS              VARCHAR2(50),
  OTHER_ACC          VARCHAR2(200),
  ACTIVE_DURATION    VARCHAR2(50),
  INACTIVE_DURATION  VARCHAR2(50),
  ORIGIN             VARCHAR2(200),
  TRANS_ID           VARCHAR2(200)
);
