#!/bin/sh
# Stand-in for the external updater program that the program's Updater starts (as
# "sh updater.sh --appfolder <path> --appname <name> --prevbit <v> --logdir <dir> --logname <prefix>
# --download <dir> --pid <pid>", one argument per element). It waits for the program (pid) to end,
# then copies the downloaded files into the program folder and empties the download folder.
# "--installer <file>" (installer updates) is not supported here.

appfolder= appname= prevbit= logdir= logname=updater download= pid= installer=
while [ $# -gt 0 ]; do
  case "$1" in
    --appfolder) appfolder=$2; shift ;;
    --appname) appname=$2; shift ;;
    --prevbit) prevbit=$2; shift ;;
    --logdir) logdir=$2; shift ;;
    --logname) logname=$2; shift ;;
    --download) download=$2; shift ;;
    --pid) pid=$2; shift ;;
    --installer) installer=$2; shift ;;
    *) echo "updater.sh: unknown argument: $1" >&2 ;;
  esac
  shift
done

log=/dev/stderr
if [ -n "$logdir" ] && mkdir -p "$logdir" 2>/dev/null; then
  log="$logdir/${logname}_updater.log"
fi
say() { echo "$(date '+%Y-%m-%d %H:%M:%S') $*" >> "$log"; }

say "update of '$appname' (previous version '$prevbit'): from '$download' to '$appfolder'"
if [ -n "$installer" ]; then
  say "installer updates are not supported: $installer"
  exit 1
fi
if [ -z "$appfolder" ] || [ -z "$download" ] || [ ! -d "$download" ]; then
  say "missing or bad --appfolder/--download"
  exit 1
fi
if [ ! -e "$download/applyUpdate" ]; then
  say "no applyUpdate marker in $download: nothing to apply"
  exit 0
fi

# Waits (at most two minutes) for the program to end, so its files are free.
if [ -n "$pid" ]; then
  n=0
  while kill -0 "$pid" 2>/dev/null && [ $n -lt 120 ]; do sleep 1; n=$((n + 1)); done
fi

rm -f "$download/applyUpdate"
mkdir -p "$appfolder" || { say "cannot create $appfolder"; exit 1; }
if cp -R "$download/." "$appfolder/"; then
  find "$download" -mindepth 1 -delete
  say "update applied"
else
  say "copy failed; the downloaded files stay in $download"
  exit 1
fi
