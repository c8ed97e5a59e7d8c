#!/usr/bin/env bash
# Creates the "eap" database and user on the local MariaDB server and applies the schema.
set -e
cd "$(dirname "$0")/.."
mariadb -e "CREATE DATABASE IF NOT EXISTS eap DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'eap'@'localhost' IDENTIFIED BY 'eap';
CREATE USER IF NOT EXISTS 'eap'@'127.0.0.1' IDENTIFIED BY 'eap';
GRANT ALL PRIVILEGES ON eap.* TO 'eap'@'localhost';
GRANT ALL PRIVILEGES ON eap.* TO 'eap'@'127.0.0.1';
GRANT SELECT ON mysql.proc TO 'eap'@'localhost', 'eap'@'127.0.0.1';
FLUSH PRIVILEGES;"
mariadb eap < 002_tag/src/main/sql/eap-schema.sql
