#!/bin/sh
# Starts the team server with the settings beside this script.
cd "$(dirname "$0")" || exit 1
exec java -jar team-server.jar run thin-server.json
