#!/usr/bin/env bash
# pom.xml 의 generate-sources 단계: AAR 의 classes.jar 를 클래스 경로에 풀고,
# aapt 로 앱과 각 라이브러리 패키지의 R.java, 리소스 APK, Robolectric 설정을 만든다.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
main=$(tr ':' '\n' < "$T/aar-main.txt")
res=() pkgs=() i=0
for aar in $(tr ':' '\n' < "$T/aar-test.txt"); do
  i=$((i + 1)); d=$T/aar/$i
  unzip -qo "$aar" -d "$d"
  # 테스트 전용 AAR (androidx.test 등) 은 test-classes 로
  dest=$T/test-classes; grep -qxF "$aar" <<< "$main" && dest=$T/classes
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qqo "$jar" -d "$dest" -x 'META-INF/*'; fi
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  # aapt 1 과 API 29 framework-res 로 링크할 수 있게: v30 이상 폴더 제외, android:lStar 와 짧은 <id> 표기 수정
  for r in "$d"/res/*-v*; do
    v=$(sed -n 's/.*-v\([0-9]*\)$/\1/p' <<< "${r##*/}")
    if [ -n "$v" ] && [ "$v" -gt 29 ]; then rm -rf "$r"; fi
  done
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' \
    -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
  res+=(-S "$d/res")
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep . | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/app-res.apk" \
  --extra-packages "$extra"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app-res.apk
android_custom_package=kr.co.zenrevio.app
PROPS
