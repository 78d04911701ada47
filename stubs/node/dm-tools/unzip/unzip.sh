#!/bin/bash
# Stands in for: the unpack script of a node's install tool, which the deployment manager ships in
# its dm/unzip folder. RefreshProgress and PreinstallProgress (005_dm) send every file of dm/unzip to
# a node's /home/unzipx86/ over SFTP, start `sh /home/unzipx86/unzip.sh &` as root and follow the
# last line of /var/log/installtoolunzip.log until it says "success" or "failed" (VerifyUnzip).
# It unpacks the software package(s) in the node's package folder (the basic package sent there over
# SFTP, or the preinstalled OceanStor*.tar.gz copied there) into that folder, without the package's
# own top folder, so that the package's install.sh lies in it.
dir=/opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft
log=/var/log/installtoolunzip.log
echo "$(date '+%F %T') unzip start" >> "$log"
found=0
for pkg in "$dir"/*.tar.gz; do
    [ -f "$pkg" ] || continue
    found=1
    if ! tar -xzf "$pkg" -C "$dir" --strip-components=1; then
        echo "$(date '+%F %T') unzip $(basename "$pkg") failed" >> "$log"
        exit 1
    fi
done
if [ "$found" = 0 ] || [ ! -f "$dir/install.sh" ]; then
    echo "$(date '+%F %T') unzip failed: no package with install.sh in $dir" >> "$log"
    exit 1
fi
echo "$(date '+%F %T') unzip success" >> "$log"
