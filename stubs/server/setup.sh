#!/usr/bin/env bash
# Makes, in OUTDIR, what the stand-in server and the SDK's JVM need (keytool only, JDK):
#   server.p12      key store: a self-signed certificate for every *.example host the code names
#   truststore.p12  trust store holding only that certificate (-Djavax.net.ssl.trustStore=...)
#   hosts           hosts file mapping those hosts to 127.0.0.1 (-Djdk.net.hosts.file=...)
# and, in stubs/server/data, the daily puzzles: one per variant for each day from 30 days before to 60 days
# after today (UTC), versioned by today, so the served content covers the day whenever the build runs.
# Both stores use the password "changeit". Existing stores are kept (delete OUTDIR to remake them); the hosts
# file is written each time.
# Usage: bash stubs/server/setup.sh OUTDIR [ADDRESS]   (ADDRESS: the loopback address the hosts map to, 127.0.0.1)
set -euo pipefail
out=${1:?usage: setup.sh OUTDIR [ADDRESS]}
address=${2:-127.0.0.1}
pass=changeit
hosts=(
  cdn.example www.sample-studio.example www.tracking.example            # Java: runtimes, experiments, tracking
  www.game-config.example www.puzzlestudio.example www.catalog-host.example
  www.content-host.example www.config-server.example ip.workers.example  # Kotlin on Android
  api.tracking.example www.gameserver.example www.studio-config.example  # Kotlin, iOS only
  www.gamehost.example ip.workers.gamehost.example www.games-sdk.example # unused URL constants
  studio-one.example www.studio-two.example www.studio-three.example     # privacy-policy pages
)
mkdir -p "$out"

if [ ! -f "$out/server.p12" ] || [ ! -f "$out/truststore.p12" ]; then
  rm -f "$out/server.p12" "$out/truststore.p12" "$out/server.crt"
  san="dns:localhost,ip:127.0.0.1"
  for h in "${hosts[@]}"; do san="$san,dns:$h"; done
  keytool -genkeypair -noprompt -alias standin -keyalg RSA -keysize 2048 -startdate -1d -validity 3650 \
    -dname "CN=stand-in server" -ext "san=$san" \
    -keystore "$out/server.p12" -storetype PKCS12 -storepass "$pass" -keypass "$pass"
  keytool -exportcert -rfc -alias standin -keystore "$out/server.p12" -storepass "$pass" -file "$out/server.crt"
  keytool -importcert -noprompt -alias standin -file "$out/server.crt" \
    -keystore "$out/truststore.p12" -storetype PKCS12 -storepass "$pass"
fi

{ echo "127.0.0.1 localhost $(hostname)"; for h in "${hosts[@]}"; do echo "$address $h"; done; } > "$out/hosts"
daily="$(dirname "$0")/data/www.puzzlestudio.example/misc_web_server/content/daily_puzzle/prod/0/appGuruz/2004"
mkdir -p "$daily"
today=$(( $(date -u +%s) / 86400 ))   # days since 1970-01-01; a day's seed is its number modulo 10000
days=()
for n in $(seq $(( today - 30 )) $(( today + 60 ))); do days+=("$(date -u -d "@$(( n * 86400 ))" +%Y%m%d):$(( n % 10000 ))"); done
{
  printf '{"version":"%s"' "$(date -u +%Y%m%d)"
  for variant in 0 1; do
    printf ',\n "var%s":{' $variant; sep=
    for d in "${days[@]}"; do
      printf '%s\n  "%s":{"puzzle_id":"dp_%s","difficulty":"%s","seed":"%s"}' "$sep" "${d%:*}" "${d%:*}" $((variant + 1)) "${d#*:}"
      sep=,
    done
    printf '\n }'
  done
  printf '\n}\n'
} > "$daily/content.json"
echo "stand-in files in $out: server.p12 truststore.p12 server.crt hosts; daily puzzles in $daily"
