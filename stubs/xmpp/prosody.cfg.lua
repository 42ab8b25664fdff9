-- Config of the XMPP server that chat needs (ApiEndpoints.IM_BASE_HOST, "localhost"): Debian's
-- prosody on loopback, started by start.sh beside this file, which sets XMPP_DIR (certificate, data,
-- log) and XMPP_PIDFILE. Accounts are the app's users, the token as password; the server stand-in
-- (standin.ChatRoutes.account) writes them into the data dir.

run_as_root = true
pidfile = ENV_XMPP_PIDFILE
data_path = ENV_XMPP_DIR .. "/data"
log = { info = ENV_XMPP_DIR .. "/prosody.log" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = true
authentication = "internal_plain"
storage = "internal"

modules_enabled = {
    "roster"; "saslauth"; "tls"; "disco"; "ping"; "offline"; "posix";
}
modules_disabled = { "s2s"; "http"; "admin_telnet" }

ssl = {
    certificate = ENV_XMPP_DIR .. "/localhost.crt";
    key = ENV_XMPP_DIR .. "/localhost.key";
}

VirtualHost "localhost"
