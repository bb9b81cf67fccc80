-- Stand-in for the game's chat server, which is not rebuilt: Debian's prosody, on this machine.
-- The README's build-and-test command starts it, with EVRAREN_CHAT_DIR=$PWD/target/prosody and its data folder made.
-- The MUC services are those of the game client id "GAME0001" (its first 4 characters).
local dir = os.getenv("EVRAREN_CHAT_DIR") or "target/prosody"

run_as_root = true
pidfile = dir .. "/prosody.pid"
data_path = dir .. "/data"
log = { info = dir .. "/prosody.log" }
certificates = dir

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
component_ports = { }
http_ports = { }
https_ports = { }

modules_enabled = { "roster", "saslauth", "disco", "ping", "register", "posix" }
modules_disabled = { "tls", "s2s" }
allow_registration = true
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"

VirtualHost "localhost"

Component "game-channel.localhost" "muc"
    muc_room_default_public = true
    muc_room_default_persistent = true
    restrict_room_creation = false
    muc_room_locking = false

Component "game.localhost" "muc"
    muc_room_default_public = true
    muc_room_default_persistent = true
    restrict_room_creation = false
    muc_room_locking = false
