#!/usr/bin/env bash
# Stand-ins for the device programs that the plugin runs by path (run as root):
# /system/bin/sh becomes a link to this machine's sh, /system/bin/am the am stand-in beside this file.
set -euo pipefail
mkdir -p /system/bin
ln -sf "$(command -v sh)" /system/bin/sh
install -m 0755 "$(dirname "$0")/am" /system/bin/am
