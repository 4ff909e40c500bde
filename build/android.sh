#!/usr/bin/env bash
# Android build steps Maven has no plugin for, run by antrun in generate-sources:
# unpacks the AARs onto the class paths, compiles every resource with Debian's aapt into
# target/resources.ap_ plus the libraries' R classes, points Robolectric at them, and makes the
# hosts file and trust store through which the JVM reaches the backend stand-in (stubs/).
set -euo pipefail
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
[ -d "$CAP" ] || { echo "node_modules missing: run npm ci" >&2; exit 1; }
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "install Debian's aapt and android-framework-res" >&2; exit 1; }

res_dirs=(-S src/main/res -S "$CAP/res")
packages=com.getcapacitor.android
unpack() { # $1 folder of AARs, $2 class output folder
  mkdir -p "$2" "$T/aar"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$T/aar/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
      unzip -qo "$aar" -d "$dir"
      # aapt v1 reads neither <id name=".."/> nor the API 31 attribute android:lStar.
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} + 2>/dev/null || true
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    if [ "$2" = "$T/classes" ] && [ -d "$dir/res" ]; then
      res_dirs+=(-S "$dir/res")
      packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
  done
}
unpack "$T/aars/main" "$T/classes"
unpack "$T/aars/test" "$T/test-classes"

gen="$T/generated-sources/r"
rm -rf "$gen" && mkdir -p "$gen" "$T/assets"
cp -r "$CAP/assets/." src/main/assets/. "$T/assets/"
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" "${res_dirs[@]}" -A "$T/assets" \
  -F "$T/resources.ap_" -J "$gen" --extra-packages "$packages"
rm -f "$gen/com/oblario/app/R.java" # the app keeps its own R.java

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.oblario.app
PROPS

# The backend's names all lead to this machine; its self-signed certificate names them.
backend="$T/backend"
mkdir -p "$backend"
printf '127.0.0.1 %s\n' localhost app.push-service.example app.transfer-portal.example transfer-portal.example \
  n1.node.transfer-portal.example > "$backend/hosts"
if [ ! -f "$backend/truststore.p12" ]; then
  keytool -genkeypair -keystore "$backend/keystore.p12" -storetype PKCS12 -storepass changeit -alias backend \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=transfer-portal.example \
    -ext SAN=dns:app.push-service.example,dns:app.transfer-portal.example,dns:transfer-portal.example,dns:*.node.transfer-portal.example,dns:localhost
  keytool -exportcert -keystore "$backend/keystore.p12" -storepass changeit -alias backend -file "$backend/backend.crt"
  keytool -importcert -noprompt -keystore "$backend/truststore.p12" -storetype PKCS12 -storepass changeit \
    -alias backend -file "$backend/backend.crt"
fi
