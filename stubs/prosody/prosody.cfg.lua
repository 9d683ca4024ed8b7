-- Stand-in host for the app's chat (XMPP) server: Debian's prosody (the real package) run with this
-- config. start.sh starts it; data, log and pid go under the folder named by $PROSODY_DATA.
-- Chat domain: the virtual host "203.0.113.10" (a name, the domain every jid of the app carries);
-- the server listens on 127.0.0.1:5222 only.

local data_dir = ENV_PROSODY_DATA or "/tmp/telvaria-prosody"

run_as_root = true
data_path = data_dir
pidfile = data_dir .. "/prosody.pid"
certificates = data_dir
log = { info = data_dir .. "/prosody.log"; error = data_dir .. "/prosody.err" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }

modules_enabled = {
	"roster"; "saslauth"; "disco"; "ping"; "register"; "offline"; "posix";
}
modules_disabled = { "s2s" }

authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true

VirtualHost "203.0.113.10"
