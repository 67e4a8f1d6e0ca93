#!/bin/sh
# one interval report of iostat in KB, newer sysstat's 8 device columns cut to the 6 that IOCollectLocalRule reads
LC_ALL=C iostat -y -k 1 1 | awk 'NF==8&&$1!="Device"{print $1,$2,$3,$4,$6,$7;next}1'
