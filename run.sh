#!/usr/bin/env bash
# ./run.sh test   builds the app and runs its tests with the backend stand-in up
# ./run.sh start  starts the app (its launcher activity under Robolectric) with the backend stand-in up
set -e
cd "$(dirname "$0")"
mkdir -p target
javac -d target/backend stubs/backend/*.java
java -cp target/backend Backend stubs/backend-data.json > target/backend.log 2>&1 &
echo $! > target/backend.pid
trap 'kill $(cat target/backend.pid) 2>/dev/null || true' EXIT
for i in $(seq 100); do
    (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
    sleep 0.2
done
case "$1" in
    test) mvn -B test ;;
    start) mvn -B -q test -Dtest=AppStart -DfailIfNoTests=false -Dsurefire.failIfNoSpecifiedTests=false -DredirectTestOutputToFile=false ;;
    *) echo "usage: $0 test|start"; exit 2 ;;
esac
