#!/bin/sh
# the CPU shares of top, e.g. " 1.5 us,  0.7 sy,  0.0 ni, 97.6 id,  0.2 wa,  0.0 hi,  0.0 si,  0.0 st" (CpuDetailCollectLocalRule)
LC_ALL=C top -bn1 | sed -n '/%Cpu/s/^[^:]*://p'
