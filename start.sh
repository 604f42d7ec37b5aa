#!/usr/bin/env bash
# Starts the Eclipse IDE workbench on $DISPLAY with both plug-ins installed: ./start.sh <workspace>
# The build's ide/ module assembles its bundles from Maven Central; Ant Home points at Ant's jars.
set -e
cd "$(dirname "$0")"
mvn -B -q package
repo=$PWD/ide/target/repository
ant=$HOME/.m2/repository/org/apache/ant
bundles=
for jar in "$repo"/plugins/*.jar; do
  name=$(basename "$jar")
  case ${name%_*} in
    org.eclipse.osgi | org.eclipse.osgi.compatibility.state) continue ;;
    org.eclipse.swt.gtk.linux.$(uname -m)) ;;
    org.eclipse.swt.gtk.linux.*) continue ;;
    org.apache.felix.scr | org.eclipse.equinox.common | org.eclipse.equinox.event) jar+=@2:start ;;
    org.eclipse.core.runtime) jar+=@start ;;
  esac
  bundles+=,reference:file:$jar
done
conf=$PWD/ide/configuration
mkdir -p "$conf"
cat > "$conf/config.ini" <<INI
eclipse.application=org.eclipse.ui.ide.workbench
osgi.bundles=${bundles#,}
osgi.bundles.defaultStartLevel=4
osgi.framework.extensions=reference:file:$(ls "$repo"/plugins/org.eclipse.osgi.compatibility.state_*)
INI
echo "org.eclipse.ant.core/ant_home_entries=$ant/ant/1.10.15/ant-1.10.15.jar,$ant/ant-launcher/1.10.15/ant-launcher-1.10.15.jar" \
  > "$conf/customization.ini"
exec java -jar "$repo"/plugins/org.eclipse.equinox.launcher_*.jar -consoleLog -clean -data "$1" \
  -configuration "$conf" -pluginCustomization "$conf/customization.ini"
