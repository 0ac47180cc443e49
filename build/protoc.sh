#!/usr/bin/env bash
# Generates the tracker's protobuf classes from src/main/proto (Debian's protoc, matching the
# protobuf-java runtime version in pom.xml).
set -euo pipefail
base="$1"; out="$base/target/generated-sources/proto"
command -v protoc >/dev/null || { echo "need: apt-get install -y protobuf-compiler" >&2; exit 1; }
mkdir -p "$out"
protoc --java_out="$out" -I "$base/src/main/proto" "$base"/src/main/proto/*.proto
