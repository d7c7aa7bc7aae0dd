#!/bin/sh
# Brings up the plain PMU stand-in (a stand-in for a Marvel's management processor, a device): network
# namespace mpmu-pmu with a veth pair (host mpmuh0 10.231.0.1/24, namespace mpmup0 10.231.0.2/24) and
# pmu.PmuStandIn in it on UDP 711 and TCP 23 at 10.231.0.2. Idempotent; needs root. PMU_NS names the
# namespace instead (so that a run inside another namespace of its own does not share it).
#   up.sh [build dir, default target] [SMLANProtocol.xsd, default src/main/webapp/WEB-INF/data/...]
# Classes: <build dir>/test-classes and <build dir>/classes; libraries: the exploded war's WEB-INF/lib
# if packaged, else <build dir>/pmu.classpath (written here with mvn dependency:build-classpath).
# Writes <build dir>/pmu-standin.pid and .log; returns once the stand-in listens. While the file
# <build dir>/pmu-standin.mute exists the stand-in answers nothing (TCP 23 still accepts); down.sh stops it.
# "rack box temperature" written to <build dir>/pmu-standin.temperature sets that box's temperature and
# makes the stand-in send an alert to the server that subscribed.
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
ROOT=$(cd "$HERE/../.." && pwd)
BUILD=${1:-$ROOT/target}
mkdir -p "$BUILD"
BUILD=$(cd "$BUILD" && pwd)
XSD=${2:-$ROOT/src/main/webapp/WEB-INF/data/SMLANProtocol.xsd}
NS=${PMU_NS:-mpmu-pmu}
ADDR=10.231.0.2
PID="$BUILD/pmu-standin.pid"
LOG="$BUILD/pmu-standin.log"

if ! ip netns list | grep -qw "$NS"; then
	ip netns add "$NS"
fi
if ! ip link show mpmuh0 >/dev/null 2>&1; then
	ip link add mpmuh0 type veth peer name mpmup0
	ip link set mpmup0 netns "$NS"
fi
ip addr replace 10.231.0.1/24 dev mpmuh0
ip link set mpmuh0 up
ip netns exec "$NS" ip addr replace "$ADDR/24" dev mpmup0
ip netns exec "$NS" ip link set mpmup0 up
ip netns exec "$NS" ip link set lo up

if [ -f "$PID" ] && kill -0 "$(cat "$PID")" 2>/dev/null; then
	echo "PMU stand-in already running (pid $(cat "$PID"))"
	exit 0
fi

LIB="$BUILD/mpmu-server-1.0/WEB-INF/lib"
if [ -d "$LIB" ]; then
	DEPS="$LIB/*"
else
	if [ ! -s "$BUILD/pmu.classpath" ]; then
		(cd "$ROOT" && mvn -q -Dbuild.dir="$BUILD" dependency:build-classpath -Dmdep.outputFile="$BUILD/pmu.classpath")
	fi
	DEPS=$(cat "$BUILD/pmu.classpath")
fi

rm -f "$BUILD/pmu-standin.mute" "$BUILD/pmu-standin.temperature"
nohup ip netns exec "$NS" java -Djava.net.preferIPv4Stack=true -cp "$BUILD/test-classes:$BUILD/classes:$DEPS" pmu.PmuStandIn "$XSD" "$ADDR" "$BUILD/pmu-standin.mute" "$BUILD/pmu-standin.temperature" >"$LOG" 2>&1 &
echo $! >"$PID"

i=0
while ! { ip netns exec "$NS" ss -lun | grep -q "$ADDR\]*:711 " && ip netns exec "$NS" ss -ltn | grep -q "$ADDR\]*:23 "; }; do
	if ! kill -0 "$(cat "$PID")" 2>/dev/null; then
		echo "PMU stand-in did not start:" >&2
		cat "$LOG" >&2
		rm -f "$PID"
		exit 1
	fi
	i=$((i + 1))
	if [ $i -gt 300 ]; then
		echo "PMU stand-in not listening after 30 s, see $LOG" >&2
		exit 1
	fi
	sleep 0.1
done
echo "PMU stand-in listening at $ADDR (pid $(cat "$PID"), log $LOG)"
