#!/bin/bash
# Stands in for: the pre-check entry of a production-preinstalled node's install tool, shipped with
# precheck.sh in the deployment manager's dm/precheck folder. PreinstallProgress (005_dm) runs
# `sh /opt/fusionstorage/precheck/deploymanager_precheck.sh` and waits for it: a non-zero exit code
# fails the pre-check, and the error is then read from precheck_error_code.log as precheck.sh wrote it.
sh "$(dirname "$0")/precheck.sh"
