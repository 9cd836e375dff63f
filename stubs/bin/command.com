#!/bin/sh
# Stand-in for the Windows shell's "dir" (command.com /c dir PATH, cmd.exe /c dir PATH), as
# com.valbetro.util.Diskspace runs it: lists PATH and ends, as dir does, with the free bytes of its
# drive: "   N Dir(s)   1,234,567 bytes free".
[ "$1" = "/c" ] && shift
[ "$1" = "dir" ] && shift
path=${1:-.}
[ -e "$path" ] || { echo "File Not Found"; exit 1; }
ls -la "$path"
free=$(df -P -B1 "$path" | awk 'NR==2 {print $4}')
dirs=$(find "$path" -maxdepth 1 -type d | wc -l)
printf '%15d Dir(s) %s bytes free\n' "$dirs" "$(echo "$free" | sed ':a;s/\B[0-9]\{3\}\>/,&/;ta')"
