#!/bin/sh
#
# Starts crypt_util: conf.dir from CONF_DIR, by default the conf/ folder of this installation,
# and the classes and runtime jars that "mvn -B package" leaves in target/.
#
home=$(cd "$(dirname "$0")/.." && pwd)
exec java -Dconf.dir="${CONF_DIR:-$home/conf}" -cp "$home/target/classes:$home/target/lib/*" com.ibm.cryptutil.main.CryptUtil "$@"
