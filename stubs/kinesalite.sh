#!/usr/bin/env bash
# Runs the given command beside kinesalite, the stand-in for Kinesis, in memory on localhost:4567
# (stubs/regions.xml points the client there). Writes {"CLUSTER":"dev"} to /etc/region.conf when it
# is missing and creates the stream event-ingestion-<CLUSTER>, unless NO_STREAM is set.
set -e
cd "$(dirname "$0")"
[ -f /etc/region.conf ] || echo '{"CLUSTER":"dev"}' > /etc/region.conf
[ -d node_modules/kinesalite ] || npm ci --no-audit --no-fund
node_modules/.bin/kinesalite --ssl --port 4567 --createStreamMs 0 --deleteStreamMs 0 >/dev/null &
trap "kill $!" EXIT
kinesis() {
	curl -skf https://localhost:4567 -H "X-Amz-Target: Kinesis_20131202.$1" -H 'X-Amz-Date: 20260101T000000Z' \
		-H 'Authorization: AWS4-HMAC-SHA256 Credential=local/20260101/us-east-1/kinesis/aws4_request, SignedHeaders=host, Signature=local' \
		-H 'Content-Type: application/x-amz-json-1.1' -d "$2" >/dev/null
}
for i in $(seq 50); do kinesis ListStreams '{}' && break || sleep 0.2; done
cluster=$(node -p 'JSON.parse(require("fs").readFileSync("/etc/region.conf")).CLUSTER')
[ -n "$NO_STREAM" ] || kinesis CreateStream "{\"StreamName\":\"event-ingestion-$cluster\",\"ShardCount\":1}"
cd .. && "$@"
