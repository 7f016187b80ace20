#!/usr/bin/env bash
# Starts the local MariaDB if it is not running, and creates the users the program and its tests
# use: feeling/feeling, and root with the password PatchRunner names, over TCP.
set -euo pipefail
export PATH="$PATH:/usr/sbin:/sbin"
if ! mysqladmin -uroot status >/dev/null 2>&1; then
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
	(mysqld_safe >/dev/null 2>&1 &)
	for i in $(seq 1 30); do mysqladmin -uroot status >/dev/null 2>&1 && break; sleep 1; done
fi
mysql -uroot <<'SQL'
CREATE USER IF NOT EXISTS 'feeling'@'localhost' IDENTIFIED BY 'feeling';
GRANT ALL ON *.* TO 'feeling'@'localhost';
ALTER USER 'root'@'localhost' IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('mysql');
FLUSH PRIVILEGES;
SQL
