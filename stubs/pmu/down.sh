#!/bin/sh
# Stops the plain PMU stand-in started by up.sh and deletes its network namespace (and the veth pair).
# PMU_NS names the namespace (default mpmu-pmu), as for up.sh.
#   down.sh [build dir, default target]
HERE=$(cd "$(dirname "$0")" && pwd)
ROOT=$(cd "$HERE/../.." && pwd)
BUILD=${1:-$ROOT/target}
PID="$BUILD/pmu-standin.pid"
NS=${PMU_NS:-mpmu-pmu}

if [ -f "$PID" ]; then
	P=$(cat "$PID")
	if kill "$P" 2>/dev/null; then
		i=0
		while kill -0 "$P" 2>/dev/null && [ $i -lt 50 ]; do
			sleep 0.1
			i=$((i + 1))
		done
		kill -9 "$P" 2>/dev/null
	fi
	rm -f "$PID"
fi
rm -f "$BUILD/pmu-standin.mute" "$BUILD/pmu-standin.temperature"
if ip netns list | grep -qw "$NS"; then
	ip netns del "$NS"
fi
if ip link show mpmuh0 >/dev/null 2>&1; then
	ip link del mpmuh0
fi
exit 0
