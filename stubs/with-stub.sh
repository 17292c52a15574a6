#!/bin/bash
# Runs a command with the stand-in server up (stubs/start.sh) and stops the server afterwards,
# whatever the command's outcome; exits with the command's exit code.
cd "$(dirname "$0")/.."
bash stubs/start.sh || exit 1
trap 'bash stubs/stop.sh' EXIT
"$@"
