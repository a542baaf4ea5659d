#!/usr/bin/env bash
# Test host, not part of the program: runs Debian's real myproxy-server (package myproxy-server)
# on 127.0.0.1:7512 with a throwaway CA, host credential and user credential.
#   bash stubs/myproxy-server.sh start   makes the credentials (once) and starts the server
#   bash stubs/myproxy-server.sh stop    stops it
# Everything lives in $MYPROXY_TEST_DIR (default /tmp/myproxy-test):
#   certificates/  trusted CA folder (the CA and its signing policy)
#   usercert.pem, userkey.pem  user credential; the key's Grid PassPhrase is $GRID_PASSPHRASE
#   hostcert.pem   host credential, subject /O=Grid/OU=Test/CN=localhost
# Runs as root, as the server does.
set -eu
dir=${MYPROXY_TEST_DIR:-/tmp/myproxy-test}
pass=${GRID_PASSPHRASE:-gridpass}
pidfile=$dir/myproxy.pid

sign() {  # sign NAME SUBJECT EXTENSIONS: a key and a certificate signed by the CA
  openssl req -new -newkey rsa:2048 -nodes -keyout "$dir/$1key.pem" -subj "$2" -out "$dir/$1.csr" 2>/dev/null
  printf '%s\n' "$3" > "$dir/$1.ext"
  openssl x509 -req -in "$dir/$1.csr" -CA "$dir/ca.pem" -CAkey "$dir/cakey.pem" -CAcreateserial \
    -days 365 -sha256 -extfile "$dir/$1.ext" -out "$dir/$1cert.pem" 2>/dev/null
  chmod 600 "$dir/$1key.pem"
}

credentials() {
  mkdir -p "$dir/certificates" "$dir/storage"
  chmod 700 "$dir/storage"
  openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 365 -keyout "$dir/cakey.pem" -out "$dir/ca.pem" \
    -subj "/O=Grid/OU=Test/CN=Test CA" -addext "basicConstraints=critical,CA:true" \
    -addext "keyUsage=critical,keyCertSign,cRLSign" 2>/dev/null
  hash=$(openssl x509 -noout -subject_hash -in "$dir/ca.pem")
  cp "$dir/ca.pem" "$dir/certificates/$hash.0"
  cat > "$dir/certificates/$hash.signing_policy" <<POLICY
access_id_CA X509 '/O=Grid/OU=Test/CN=Test CA'
pos_rights globus CA:sign
cond_subjects globus '"/O=Grid/*"'
POLICY
  sign host "/O=Grid/OU=Test/CN=localhost" \
    "extendedKeyUsage=serverAuth,clientAuth
subjectAltName=DNS:localhost,IP:127.0.0.1"
  sign user "/O=Grid/OU=Test/CN=Test User" \
    "keyUsage=digitalSignature,keyEncipherment
extendedKeyUsage=clientAuth"
  openssl rsa -in "$dir/userkey.pem" -des3 -traditional -passout "pass:$pass" -out "$dir/userkey.pem" 2>/dev/null
  printf 'accepted_credentials "*"\nauthorized_retrievers "*"\ndefault_retrievers "*"\n' > "$dir/myproxy-server.config"
}

case "${1:-}" in
  start)
    [ -f "$dir/usercert.pem" ] || credentials
    [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null && exit 0
    X509_USER_CERT=$dir/hostcert.pem X509_USER_KEY=$dir/hostkey.pem X509_CERT_DIR=$dir/certificates \
    GLOBUS_GSSAPI_CIPHERS='HIGH:@SECLEVEL=0' \
      /usr/sbin/myproxy-server -l 127.0.0.1 -p 7512 -c "$dir/myproxy-server.config" \
      -s "$dir/storage" -P "$pidfile"
    for _ in $(seq 50); do [ -s "$pidfile" ] && exit 0; sleep 0.1; done
    echo "myproxy-server did not start" >&2; exit 1 ;;
  stop)
    [ -f "$pidfile" ] && kill "$(cat "$pidfile")" 2>/dev/null; rm -f "$pidfile" ;;
  *)
    echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
