#!/usr/bin/env bash
# Pas de la construcció que el pom crida a generate-sources: desempaqueta els AAR, posa les seves classes
# a target/classes, enllaça tots els recursos amb l'aapt de Debian (les R de les biblioteques van a
# target/r; la R de l'app és la de src/main/java) i escriu la configuració de Robolectric, el fitxer de
# hosts i el certificat del servidor de descàrregues (stubs/).
set -eu
cd "$(dirname "$0")"
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar-x" "$T/r" "$T/actius"
mkdir -p "$T/aar-x" "$T/r" "$T/actius" "$T/classes" "$T/framework" "$T/test-classes/com/android/tools"
unzip -qqo "$T"/android-all-12-*.jar resources.arsc AndroidManifest.xml -d "$T/framework"
paquets=com.getcapacitor.android
recursos=(-S src/main/res -S "$CAP/res")
for aar in "$T"/aar/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    unzip -qqo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d "$T/classes"
    paquets=$paquets:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -d "$d/res" ]; then
        # L'aapt v1 no accepta el <id name="x"/> de l'aapt2.
        grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g'
        recursos+=(-S "$d/res")
    fi
done
cp -r "$CAP/assets/." "$T/actius/"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${recursos[@]}" \
    -I "$T/framework" -A "$T/actius" -F "$T/recursos.apk" -J "$T/r" --extra-packages "$paquets"
rm -rf "$T/r/cat"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<FI
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/actius
android_resource_apk=$T/recursos.apk
android_custom_package=cat.xoriguer.radars
FI
printf '127.0.0.1 app-downloads.example\n127.0.0.1 localhost\n' > "$T/hosts"
[ -f "$T/servidor.p12" ] || keytool -genkeypair -noprompt -keystore "$T/servidor.p12" -storepass radars \
    -alias servidor -keyalg RSA -validity 3650 -dname CN=app-downloads.example -ext SAN=dns:app-downloads.example
