#!/usr/bin/env bash
# Stand-in del servidor de descàrregues de l'app (app-downloads.example), que aquí no es pot tenir:
# l'nginx de Debian serveix stubs/descarregues per HTTPS a 127.0.0.1:443, amb Range (206). El certificat
# és el que fa la construcció (target/servidor.p12), i target/hosts hi apunta el nom.
set -eu
arrel=$(cd "$(dirname "$0")/.." && pwd)
T=$arrel/target
openssl pkcs12 -in "$T/servidor.p12" -passin pass:radars -nodes -out "$T/servidor.pem" 2>/dev/null
if [ -f "$T/nginx.pid" ]; then kill "$(cat "$T/nginx.pid")" 2>/dev/null && sleep 1 || true; fi
cat > "$T/nginx.conf" <<FI
user root;
pid $T/nginx.pid;
events {}
http {
    access_log off;
    types { application/json json; application/vnd.android.package-archive apk; }
    default_type application/octet-stream;
    server {
        listen 127.0.0.1:443 ssl;
        server_name app-downloads.example;
        ssl_certificate $T/servidor.pem;
        ssl_certificate_key $T/servidor.pem;
        root $arrel/stubs/descarregues;
    }
}
FI
nginx -e stderr -c "$T/nginx.conf"
