#!/usr/bin/env bash
# Runs example/MiniProgramExample.java against a real Redis and stubs/WechatApiStub.java, the
# stand-in for WeChat's servers, and stops both whatever happens.
set -euo pipefail
cd "$(dirname "$0")/.."
APP=wxexample SECRET=example-secret
mvn -q -B package -DskipTests dependency:copy-dependencies
if ! command -v redis-server >/dev/null; then
    apt-get update -qq && apt-get install -y -qq redis-server >/dev/null
fi
port() { python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])'; }
REDIS_PORT=$(port) WECHAT_PORT=$(port)
pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT
redis-server --port "$REDIS_PORT" --bind 127.0.0.1 --save '' --appendonly no >/dev/null & pids+=($!)
java -cp "target/dependency/*" stubs/WechatApiStub.java "$WECHAT_PORT" "$APP:$SECRET" & pids+=($!)
code=
for _ in $(seq 150); do
    if [ "$(redis-cli -p "$REDIS_PORT" ping 2>/dev/null)" = PONG ]; then
        code=$(curl -sf "http://127.0.0.1:$WECHAT_PORT/stub/login?appid=$APP&user=alice" \
            | sed -n 's/.*"code":"\([^"]*\)".*/\1/p') && [ -n "$code" ] && break
    fi
    sleep 0.2
done
[ -n "$code" ] || { echo "Redis or the stand-in did not start" >&2; exit 1; }
echo "login code: $code (Redis on port $REDIS_PORT, stand-in on port $WECHAT_PORT)"
java -cp "target/classes:target/dependency/*" -Dwechat.api.host="http://127.0.0.1:$WECHAT_PORT" \
    example/MiniProgramExample.java "$APP" "$SECRET" "$code" "$REDIS_PORT" "order 1024" "2 items" "shipped"
