#!/usr/bin/env bash
# Starts the local servers that the tests use, as root, on a machine without systemd:
# MariaDB and PostgreSQL (database "clientdb", user "client", table "person"), OpenSSH's sshd on
# 127.0.0.1:2222 (user "sshtest"), CUPS (queue "testprinter", printing into a file, and
# "rejectingprinter", refusing jobs) and tinyproxy on 127.0.0.1:8888. Idempotent: what runs
# already is left running; Debian packages are installed only when missing.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)

missing=""
for p in mariadb-server postgresql openssh-server cups cups-bsd tinyproxy; do
    dpkg -s "$p" >/dev/null 2>&1 || missing="$missing $p"
done
if [ -n "$missing" ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing
fi

# MariaDB
service mariadb status >/dev/null 2>&1 || service mariadb start
mysql <<'SQL'
CREATE DATABASE IF NOT EXISTS clientdb;
CREATE USER IF NOT EXISTS 'client'@'%' IDENTIFIED BY 'clientpass';
CREATE USER IF NOT EXISTS 'client'@'localhost' IDENTIFIED BY 'clientpass';
GRANT ALL ON clientdb.* TO 'client'@'%';
GRANT ALL ON clientdb.* TO 'client'@'localhost';
CREATE TABLE IF NOT EXISTS clientdb.person (id INT PRIMARY KEY, name VARCHAR(50));
INSERT IGNORE INTO clientdb.person VALUES (1, 'Alice'), (2, 'Bob'), (3, 'Carol');
SQL

# PostgreSQL
service postgresql status >/dev/null 2>&1 || service postgresql start
pg() { runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 "$@"; }
pg -tc "SELECT 1 FROM pg_roles WHERE rolname = 'client'" | grep -q 1 \
    || pg -c "CREATE ROLE client LOGIN PASSWORD 'clientpass'"
pg -tc "SELECT 1 FROM pg_database WHERE datname = 'clientdb'" | grep -q 1 \
    || pg -c "CREATE DATABASE clientdb OWNER client"
pg -d clientdb <<'SQL'
CREATE TABLE IF NOT EXISTS person (id INT PRIMARY KEY, name VARCHAR(50));
INSERT INTO person VALUES (1, 'Alice'), (2, 'Bob'), (3, 'Carol') ON CONFLICT DO NOTHING;
GRANT SELECT ON person TO client;
SQL

# OpenSSH: its own config and host key, a test user whose home holds a.txt, b.txt, docs/ and spaced/
sshdir=/etc/ssh/client-test
mkdir -p /run/sshd "$sshdir"
[ -f "$sshdir/ssh_host_ed25519_key" ] || ssh-keygen -q -t ed25519 -N '' -f "$sshdir/ssh_host_ed25519_key"
cat > "$sshdir/sshd_config" <<CONF
Port 2222
ListenAddress 127.0.0.1
HostKey $sshdir/ssh_host_ed25519_key
PidFile /run/sshd-client-test.pid
PasswordAuthentication yes
KbdInteractiveAuthentication no
UsePAM yes
Subsystem sftp internal-sftp
CONF
id sshtest >/dev/null 2>&1 || useradd -m -s /bin/bash sshtest
echo 'sshtest:sshpass' | chpasswd
runuser -u sshtest -- bash -c 'cd ~ && rm -rf ./* && mkdir docs spaced && echo alpha > a.txt &&
    echo bravo > b.txt && echo charlie > docs/c.txt && echo delta > docs/d.txt &&
    echo echo > "spaced/e f.txt"'
pgrep -f "sshd -f $sshdir/sshd_config" >/dev/null || /usr/sbin/sshd -f "$sshdir/sshd_config"

# CUPS: a queue whose output is a file, its PPD the stand-in printer in stubs/
grep -q '^FileDevice Yes' /etc/cups/cups-files.conf || {
    echo 'FileDevice Yes' >> /etc/cups/cups-files.conf
    pkill -HUP -x cupsd || true
}
pgrep -x cupsd >/dev/null || cupsd
mkdir -p /var/spool/client-test
for i in $(seq 50); do lpstat -r 2>/dev/null | grep -q 'is running' && break; sleep 0.2; done
lpadmin -p testprinter -E -v file:///var/spool/client-test/testprinter.out \
    -P "$root/stubs/passthrough.ppd"
# and a queue that refuses jobs
lpadmin -p rejectingprinter -E -v file:///dev/null -P "$root/stubs/passthrough.ppd"
cupsreject rejectingprinter

# tinyproxy on 127.0.0.1:8888, the proxy that AbstractApacheHttpClient names
mkdir -p /run/tinyproxy /var/log/tinyproxy
chown tinyproxy:tinyproxy /run/tinyproxy /var/log/tinyproxy
cat > /etc/tinyproxy/client-test.conf <<'CONF'
User tinyproxy
Group tinyproxy
Port 8888
Listen 127.0.0.1
Timeout 60
LogFile "/var/log/tinyproxy/client-test.log"
PidFile "/run/tinyproxy/client-test.pid"
MaxClients 20
Allow 127.0.0.1
CONF
pgrep -f 'tinyproxy -c /etc/tinyproxy/client-test.conf' >/dev/null \
    || tinyproxy -c /etc/tinyproxy/client-test.conf
for i in $(seq 50); do (echo > /dev/tcp/127.0.0.1/8888) 2>/dev/null && break; sleep 0.2; done
