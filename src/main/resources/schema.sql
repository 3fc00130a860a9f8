-- Databases, tables and accounts that the three programs use. Safe to load again.

CREATE DATABASE IF NOT EXISTS logoDetection;
CREATE TABLE IF NOT EXISTS logoDetection.logo (id INT AUTO_INCREMENT PRIMARY KEY, url VARCHAR(255));
CREATE TABLE IF NOT EXISTS logoDetection.video (id INT AUTO_INCREMENT PRIMARY KEY, url VARCHAR(255));
CREATE TABLE IF NOT EXISTS logoDetection.process (id INT AUTO_INCREMENT PRIMARY KEY, id_logo INT, id_video INT, status INT);

CREATE DATABASE IF NOT EXISTS fom_stamat;
CREATE TABLE IF NOT EXISTS fom_stamat.logo (id INT AUTO_INCREMENT PRIMARY KEY, url VARCHAR(255));
CREATE TABLE IF NOT EXISTS fom_stamat.video (id INT AUTO_INCREMENT PRIMARY KEY, url VARCHAR(255));
CREATE TABLE IF NOT EXISTS fom_stamat.process (idProcessNum INT AUTO_INCREMENT PRIMARY KEY, id_logo INT, id_video INT);
CREATE TABLE IF NOT EXISTS fom_stamat.processResults (idProcessNum INT, numFrame INT, numMatches INT, score FLOAT, imageFrame VARCHAR(255));

-- The programs connect over TCP to localhost with the password written in their code. A TCP
-- login matches user@localhost, or user@127.0.0.1 where the server skips name resolution.
CREATE USER IF NOT EXISTS fom@localhost;
CREATE USER IF NOT EXISTS fom@'127.0.0.1';
ALTER USER fom@localhost IDENTIFIED BY 'DB_PASSWORD_PLACEHOLDER';
ALTER USER fom@'127.0.0.1' IDENTIFIED BY 'DB_PASSWORD_PLACEHOLDER';
GRANT ALL ON fom_stamat.* TO fom@localhost, fom@'127.0.0.1';

-- root keeps its socket login, so that this file loads again with a plain `mariadb -u root`.
ALTER USER root@localhost IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('DB_PASSWORD_PLACEHOLDER');
CREATE USER IF NOT EXISTS root@'127.0.0.1';
ALTER USER root@'127.0.0.1' IDENTIFIED BY 'DB_PASSWORD_PLACEHOLDER';
GRANT ALL ON logoDetection.* TO root@'127.0.0.1';
