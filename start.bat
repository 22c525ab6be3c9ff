@echo off
rem Starts the team server with the settings beside this script.
cd /d "%~dp0"
java -jar team-server.jar run thin-server.json
