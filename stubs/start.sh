#!/bin/bash
# Starts the applet in the host stand-in (stubs/host) with the virtual card reader (stubs/virtualreader),
# and the OCSP responder for the sample card's CA (stubs/ocsp.sh).
# Arguments are the page's applet parameters, name=value; then type the applet's methods on standard input.
cd "$(dirname "$0")/.." || exit 1
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2 || exit 1
bash stubs/ocsp.sh >target/ocsp.log 2>&1 &
responder=$!
java -cp "target/classes:$(cat target/classpath.txt)" \
    -Djava.security.properties=stubs/java.security -Djavax.smartcardio.TerminalFactory.DefaultType=Virtual \
    -Dvirtualcard.folder="${VIRTUALCARD:-stubs/card}" -Djdk.net.hosts.file=stubs/hosts \
    host.AppletHost "$@"
status=$?
kill $responder 2>/dev/null
exit $status
