@echo off
rem jstat -gcutil of one JVM for the monitor's jvmEsearchRuleLocal: %1 jstat.exe, %2 the pid. Prints the data row
rem (below the header) after the #monitor# marker.
for /f "skip=1 delims=" %%i in ('""%~1" -gcutil %2"') do echo #monitor#%%i
