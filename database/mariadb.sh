#!/bin/bash
# Starts (or stops) the private MariaDB that stands in for the gateway's Oracle database, then
# recreates database "gateway" (user gateway/gateway) from schema.sql and sample-data.sql.
# Usage: database/mariadb.sh start|stop   (GW_DB_DIR, GW_DB_PORT override the defaults)
set -euo pipefail
export PATH="$PATH:/usr/sbin:/sbin"
HERE="$(cd "$(dirname "$0")" && pwd)"
DIR="${GW_DB_DIR:-/tmp/gateway-mariadb}"
PORT="${GW_DB_PORT:-3307}"
SOCK="$DIR/mysqld.sock"
OPTS=(--no-defaults --datadir="$DIR" --socket="$SOCK" --port="$PORT" --bind-address=127.0.0.1
	--pid-file="$DIR/mariadbd.pid" --lower-case-table-names=1 --sql-mode=ORACLE
	--character-set-server=utf8mb4 --collation-server=utf8mb4_general_ci)
if [ "$(id -u)" = 0 ]; then OPTS+=(--user=root); fi

running() { mariadb-admin --no-defaults --socket="$SOCK" -uroot ping >/dev/null 2>&1; }
sql() { mariadb --no-defaults --socket="$SOCK" -uroot "$@"; }

case "${1:-}" in
start)
	if ! running; then
		mkdir -p "$DIR"
		if [ ! -d "$DIR/mysql" ]; then
			mariadb-install-db "${OPTS[@]}" --auth-root-authentication-method=normal --skip-test-db \
				>"$DIR/install.log" 2>&1 || { cat "$DIR/install.log"; exit 1; }
		fi
		setsid mariadbd "${OPTS[@]}" --log-error="$DIR/error.log" </dev/null >/dev/null 2>&1 &
		for _ in $(seq 60); do running && break; sleep 1; done
		running || { echo "MariaDB did not start, see $DIR/error.log" >&2; exit 1; }
	fi
	sql -e "DROP DATABASE IF EXISTS gateway; CREATE DATABASE gateway;
		CREATE USER IF NOT EXISTS 'gateway'@'127.0.0.1' IDENTIFIED BY 'gateway';
		CREATE USER IF NOT EXISTS 'gateway'@'%' IDENTIFIED BY 'gateway';
		GRANT ALL ON gateway.* TO 'gateway'@'127.0.0.1'; GRANT ALL ON gateway.* TO 'gateway'@'%';"
	sql gateway <"$HERE/schema.sql"
	sql gateway <"$HERE/sample-data.sql"
	echo "MariaDB ready on 127.0.0.1:$PORT, database gateway"
	;;
stop)
	if running; then mariadb-admin --no-defaults --socket="$SOCK" -uroot shutdown; fi
	;;
*)
	echo "usage: $0 start|stop" >&2
	exit 2
	;;
esac
