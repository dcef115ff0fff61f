#!/bin/bash
# Installs MariaDB if missing, starts it on 127.0.0.1:3306 and lets root log in over TCP with
# password "nimbus" (mysql_native_password). Safe to run again.
set -euo pipefail

if ! command -v mariadbd >/dev/null 2>&1 && ! command -v mysqld >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server mariadb-client
fi

if ! mysqladmin ping -h127.0.0.1 -P3306 -uroot -pnimbus --silent 2>/dev/null; then
    if ! mysqladmin ping --silent 2>/dev/null; then
        mkdir -p /run/mysqld
        chown mysql:mysql /run/mysqld
        (mysqld_safe --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 &)
        for i in $(seq 1 60); do
            mysqladmin ping --silent 2>/dev/null && break
            sleep 1
        done
    fi
    mysql -uroot <<'SQL'
ALTER USER 'root'@'localhost' IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('nimbus');
CREATE USER IF NOT EXISTS 'root'@'127.0.0.1' IDENTIFIED VIA mysql_native_password USING PASSWORD('nimbus');
GRANT ALL PRIVILEGES ON *.* TO 'root'@'127.0.0.1' WITH GRANT OPTION;
FLUSH PRIVILEGES;
SQL
fi

mysqladmin ping -h127.0.0.1 -P3306 -uroot -pnimbus --silent
