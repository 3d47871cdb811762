#!/usr/bin/env bash
# Starts or stops a local proftpd (Debian's package) for the tests and the example:
# user "explorer", password "explorer", home target/ftphome chrooted as "/", on 127.0.0.1:2121.
set -eu
cd "$(dirname "$0")"
dir=$PWD/target/ftpd
pidfile=$dir/proftpd.pid
case "${1:-}" in
start)
  if [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; then exit 0; fi
  if ! command -v proftpd >/dev/null; then
    apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y proftpd-core
  fi
  mkdir -p "$dir" target/ftphome
  # uid 0, so that the FTP user may change what the tests (run as root) put into its home
  echo "explorer:$(openssl passwd -1 explorer):0:0::$PWD/target/ftphome:/bin/sh" > "$dir/passwd"
  chmod 600 "$dir/passwd"
  cat > "$dir/proftpd.conf" <<CONF
ServerType standalone
Port 2121
DefaultAddress 127.0.0.1
SocketBindTight on
UseIPv6 off
UseReverseDNS off
User nobody
Group nogroup
PidFile $pidfile
ScoreboardFile $dir/proftpd.scoreboard
DelayTable none
WtmpLog off
SystemLog $dir/proftpd.log
RequireValidShell off
AuthOrder mod_auth_file.c
AuthUserFile $dir/passwd
RootLogin on
DefaultRoot ~
<Limit SITE_CHMOD>
  AllowAll
</Limit>
CONF
  proftpd -n -c "$dir/proftpd.conf" > "$dir/stdout.log" 2>&1 &
  for i in $(seq 50); do
    [ -f "$pidfile" ] && exit 0
    sleep 0.2
  done
  cat "$dir/stdout.log" >&2; exit 1 ;;
stop)
  if [ -f "$pidfile" ]; then kill "$(cat "$pidfile")" 2>/dev/null || true; rm -f "$pidfile"; fi ;;
*)
  echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
