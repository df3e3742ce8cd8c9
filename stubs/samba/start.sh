#!/usr/bin/env bash
# Starts Debian's Samba on 127.0.0.1:445 with share "media" (guest, or user smbuser / smbpass),
# all state under target/samba. Does nothing when 127.0.0.1:445 is already listening.
set -euo pipefail
DIR="$(cd "$(dirname "$0")/../.." && pwd)/target/samba"
listening() { ss -ltn | grep -q '127\.0\.0\.1:445 '; }
listening && exit 0
command -v smbd >/dev/null || { apt-get update -qq; DEBIAN_FRONTEND=noninteractive apt-get install -y -qq samba; }
mkdir -p "$DIR"/{share,run/lock,run/pid,state,cache,private,ncalrpc,binddns,log}
sed "s|@DIR@|$DIR|g" "$(dirname "$0")/smb.conf" > "$DIR/smb.conf"
id smbuser >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin smbuser
printf 'smbpass\nsmbpass\n' | smbpasswd -c "$DIR/smb.conf" -s -a smbuser >/dev/null
smbd -s "$DIR/smb.conf" -D
for i in $(seq 100); do listening && exit 0; sleep 0.1; done
echo "smbd did not start, see $DIR/log" >&2
exit 1
