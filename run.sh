#!/usr/bin/env bash
# ./run.sh test [maven args]  builds the app and runs its tests with the backend stand-in up
# ./run.sh start              starts the app (its launcher activity under Robolectric) with the backend stand-in up
set -e
cd "$(dirname "$0")"
mkdir -p target
# the stand-in listens on the address stubs/hosts gives the app's hosts
address=$(awk '!/^#/ && $2 != "localhost" {print $1; exit}' stubs/hosts)
javac -d target/backend stubs/backend/*.java
java -cp target/backend Backend stubs/backend-data.json "$address" > target/backend.log 2>&1 &
echo $! > target/backend.pid
trap 'kill $(cat target/backend.pid) 2>/dev/null || true' EXIT
for i in $(seq 100); do
    (exec 3<>/dev/tcp/$address/443) 2>/dev/null && break
    sleep 0.2
done
command=$1
shift || true
case "$command" in
    test) mvn -B test "$@" ;;
    start) mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -DredirectTestOutput=false 2>&1 | grep -v "WARN\|^\s*$" ;;
    *) echo "usage: $0 test|start"; exit 2 ;;
esac
