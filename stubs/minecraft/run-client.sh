#!/bin/bash
# Starts the stand-in game with one adapter's mod jar as one player on a machine of its own, so that
# two clients can run side by side on this machine: each gets its own game dir run/NAME, its own
# user.home (the identity folder) and, in its own mount namespace (root and unshare(1)), its own
# /etc/machine-id and /var/lib (the machine seed). The game reads its commands from stdin.
#
# usage: stubs/minecraft/run-client.sh NAME [1165|1182] [SERVER_URL]
#   SERVER_URL defaults to http://localhost:8787 and is written to the client's
#   myfriends-client.properties on the first start.
#   The adapter picks the build's jar for a new client; later starts run the jar in run/NAME/mods.
#   The STUN setting and the truststore of the local coturn (stubs/turn/start-coturn.sh) are passed.
set -e
name=${1:?usage: run-client.sh NAME [1165|1182] [SERVER_URL]}
adapter=${2:-1165}
url=${3:-http://localhost:8787}
top=$(cd "$(dirname "$0")/../.." && pwd)
run=$top/run/$name
mkdir -p "$run/config" "$run/home" "$run/machine/var-lib" "$run/mods"
# The mod runs from the client's own mods folder, as in a game: the build's jar is copied there
# only when it holds no mod jar, so an update installed on exit is the mod that starts next.
jar=$(ls -t "$run/mods"/*.jar 2>/dev/null | head -n 1)
if [ -z "$jar" ]; then
  jar=$run/mods/myfriends-fabric$adapter.jar
  cp "$top/fabric$adapter/target/myfriends-fabric$adapter-1.1.1.jar" "$jar"
fi
[ -f "$run/config/myfriends-client.properties" ] || echo "serverUrl=$url" > "$run/config/myfriends-client.properties"
[ -f "$run/machine/machine-id" ] || printf '%s\n' "$(printf 'myfriends-%s' "$name" | md5sum | cut -c1-32)" > "$run/machine/machine-id"
opts=(-Duser.home="$run/home" -Dmyfriends.stunServer=127.0.0.1:3478)
trust=$top/target/turn/truststore.p12
[ -f "$trust" ] && opts+=(-Djavax.net.ssl.trustStore="$trust" -Djavax.net.ssl.trustStorePassword=changeit)
cmd=(java "${opts[@]}"
  -cp "$top/stubs/minecraft/target/myfriends-stub-minecraft-1.1.1.jar:$top/stubs/minecraft/target/lib/*"
  net.minecraft.client.main.Main --mod "$jar"
  --gameDir "$run" --username "$name")
exec unshare -m sh -c 'mount --bind "$0" /etc/machine-id && mount --bind "$1" /var/lib && shift && exec "$@"' \
  "$run/machine/machine-id" "$run/machine/var-lib" "${cmd[@]}"
