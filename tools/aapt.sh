#!/usr/bin/env bash
# aapt.sh AAPT FRAMEWORK_APK MANIFEST APP_RES AAR_DIR GEN_DIR RES_APK [ASSET_DIR...]
set -euo pipefail
AAPT=$1 FW=$2 MANIFEST=$3 APPRES=$4 AARS=$5 GEN=$6 APK=$7
shift 7
asset_args=()
for a in "$@"; do asset_args+=(-A "$a"); done
res_args=(-S "$APPRES")
pkgs=()
for d in "$AARS"/*/; do
  d=${d%/}
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  # a library needs an R class only if it declares resources (R.txt non-empty)
  if [ -s "$d/R.txt" ] && [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" com.alrira.joipad | sort -u | paste -sd: -)
rm -rf "$GEN"; mkdir -p "$GEN" "$(dirname "$APK")"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FW" "${res_args[@]}" "${asset_args[@]}" \
  --extra-packages "$extra" \
  -J "$GEN" -F "$APK"
