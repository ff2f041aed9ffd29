#!/bin/bash
# Stand-in for the production TURN/STUN relay of world sessions: starts Debian's coturn
# (`turnserver`, package coturn) on 127.0.0.1 with the settings the stand-in backend hands out:
# UDP+TCP 3478, TLS 5349 (self-signed certificate for IP 127.0.0.1), REST-style credentials
# (--use-auth-secret), realm "myfriends".
#
# usage: start-coturn.sh [--dir DIR] [--stop]
#   --dir DIR      folder for certificate, truststore, log and pid file (default: target/turn)
#   --stop         stop the turnserver whose pid file is in DIR
# The shared secret is the stand-in backend's turn.secret (stubs/server/server.properties).
# The JVM of a client needs: -Djavax.net.ssl.trustStore=DIR/truststore.p12
#   -Djavax.net.ssl.trustStorePassword=changeit -Dmyfriends.stunServer=127.0.0.1:3478
set -e
dir=target/turn
secret=myfriends-turn-secret
stop=0
while [ $# -gt 0 ]; do
  case "$1" in
    --dir) dir=$2; shift 2 ;;
    --stop) stop=1; shift ;;
    *) echo "unknown option: $1" >&2; exit 2 ;;
  esac
done
mkdir -p "$dir"
dir=$(cd "$dir" && pwd)
pidfile=$dir/turnserver.pid

running() { [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; }

if [ $stop = 1 ]; then
  if running; then kill "$(cat "$pidfile")"; echo "coturn stopped"; fi
  rm -f "$pidfile"
  exit 0
fi
if running; then
  echo "coturn already running (pid $(cat "$pidfile"))"
  exit 0
fi
command -v turnserver >/dev/null || { echo "turnserver not found: apt-get install -y coturn" >&2; exit 1; }

# Self-signed certificate for IP 127.0.0.1 and a truststore holding it, made once.
if [ ! -f "$dir/cert.pem" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=127.0.0.1" \
    -addext "subjectAltName=IP:127.0.0.1" -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
  rm -f "$dir/truststore.p12"
fi
if [ ! -f "$dir/truststore.p12" ]; then
  keytool -importcert -noprompt -alias myfriends-turn -file "$dir/cert.pem" \
    -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi

args=(-n --listening-ip=127.0.0.1 --relay-ip=127.0.0.1 --listening-port=3478 --tls-listening-port=5349
  --use-auth-secret "--static-auth-secret=$secret" --realm=myfriends --allow-loopback-peers --no-cli
  "--cert=$dir/cert.pem" "--pkey=$dir/key.pem" "--log-file=$dir/turnserver.log" --simple-log
  "--pidfile=$pidfile" "--userdb=$dir/turndb")
rm -f "$pidfile"
turnserver -o "${args[@]}" >/dev/null 2>&1
for _ in $(seq 1 100); do
  if running && (exec 3<>/dev/tcp/127.0.0.1/3478) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/5349) 2>/dev/null; then
    echo "coturn ready on 127.0.0.1:3478 (udp/tcp), 5349 (tls); pid $(cat "$pidfile"); truststore $dir/truststore.p12"
    exit 0
  fi
  sleep 0.1
done
echo "coturn did not come up; see $dir/turnserver.log" >&2
exit 1
