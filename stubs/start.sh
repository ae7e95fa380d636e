#!/bin/sh
# Starts the applet the way users run it, after the build: a stand-in portal (nginx with TLS on 127.0.0.1:8443)
# serves the JNLP page, the signed applet jar and the stand-in connect jar, and IcedTea-Web's javaws loads the page.
# Arguments are passed on to javaws, for example: -param jar_version=2.0
set -e
cd "$(dirname "$0")/.."
portal=target/portal
rm -rf $portal
mkdir -p $portal/www $portal/connect
keytool -genkeypair -keystore $portal/sign.p12 -storepass changeit -alias vt -keyalg RSA -dname CN=VTInstaller -validity 30
jarsigner -keystore $portal/sign.p12 -storepass changeit -signedjar $portal/www/vtinstaller.jar target/vtinstaller.jar vt
cp stubs/VTJavaInstall.exe $portal/connect/
jar cfm $portal/www/WindowsVTConnect.jar stubs/MANIFEST.MF -C $portal/connect VTJavaInstall.exe
cp stubs/vtinstaller.jnlp $portal/www/
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=localhost -addext subjectAltName=DNS:localhost \
	-keyout $portal/portal.key -out $portal/portal.crt 2>/dev/null
cp stubs/nginx.conf $portal/
nginx -p $portal -c nginx.conf &
nginx_pid=$!
trap 'kill $nginx_pid' EXIT
sleep 1
javaws -Xtrustall https://localhost:8443/vtinstaller.jnlp "$@"
