#!/usr/bin/env bash
# Starts the XMPP server that chat needs (stand-in for ApiEndpoints.IM_BASE_HOST): Debian's prosody
# on 127.0.0.1:5222 with prosody.cfg.lua beside this script. Installs prosody and openssl when
# missing, makes a self-signed certificate for "localhost" and a Java trust store holding it
# (target/xmpp/truststore.jks, password "changeit", that the tests' JVM is given), and starts prosody
# in the background. Does nothing when it already runs in this network namespace (each namespace
# has its own loopback, so the pid file is named after it).
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
export XMPP_DIR="$here/../../target/xmpp"
mkdir -p "$XMPP_DIR/data"
XMPP_DIR="$(cd "$XMPP_DIR" && pwd)"
ns="$(readlink /proc/self/ns/net | tr -dc 0-9)"
export XMPP_PIDFILE="$XMPP_DIR/prosody-$ns.pid"

if ! command -v prosody >/dev/null || ! command -v openssl >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq prosody openssl >/dev/null
fi

if [ ! -f "$XMPP_DIR/localhost.crt" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
    -addext subjectAltName=DNS:localhost \
    -keyout "$XMPP_DIR/localhost.key" -out "$XMPP_DIR/localhost.crt" 2>/dev/null
  rm -f "$XMPP_DIR/truststore.jks"
fi
if [ ! -f "$XMPP_DIR/truststore.jks" ]; then
  keytool -importcert -noprompt -alias localhost -file "$XMPP_DIR/localhost.crt" \
    -keystore "$XMPP_DIR/truststore.jks" -storepass changeit >/dev/null 2>&1
fi

if [ -f "$XMPP_PIDFILE" ] && kill -0 "$(cat "$XMPP_PIDFILE")" 2>/dev/null \
    && (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
  exit 0
fi
prosody --config "$here/prosody.cfg.lua" -D
for _ in $(seq 50); do
  if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
    exit 0
  fi
  sleep 0.1
done
echo "prosody did not start; see $XMPP_DIR/prosody.log" >&2
exit 1
