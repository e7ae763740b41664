#!/bin/bash
# Starts the ICAP virus-scan stand-in (c-icap + virus_scan on libclamav) on 127.0.0.1:11344 for
# psft.pt8.virusscan. Its only signature is a one-line test database written here; nothing is
# downloaded. Safe to run again: it returns at once when the server is already up. Run as root.
set -e
DIR=$(cd "$(dirname "$0")" && pwd)
RUN=/tmp/pt-icap
PORT=11344
if [ -f $RUN/c-icap.pid ] && kill -0 "$(cat $RUN/c-icap.pid)" 2>/dev/null; then
	exit 0
fi
if ! command -v c-icap >/dev/null || ! dpkg -s libc-icap-mod-virus-scan >/dev/null 2>&1; then
	apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q c-icap libc-icap-mod-virus-scan
fi
# libclamav (clamav_mod) loads every database in its default directory
mkdir -p /var/lib/clamav $RUN
printf 'PT.Test.Signature:0:*:%s\n' "$(printf 'PT-VIRUSSCAN-TEST-SIGNATURE' | od -An -tx1 | tr -d ' \n')" \
	> /var/lib/clamav/pt-test.ndb
rm -f $RUN/c-icap.pid
c-icap -f "$DIR/c-icap.conf"
i=0
while ! (exec 3<>/dev/tcp/127.0.0.1/$PORT) 2>/dev/null; do
	i=$((i+1)); [ $i -gt 240 ] && { echo "c-icap did not start, see $RUN/server.log" >&2; exit 1; }
	sleep 0.5
done
