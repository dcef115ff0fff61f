#!/bin/sh
# For the try only: records how the installer called it, next to bin/.
echo "inst_init.sh $*" >> "$(dirname "$0")/../inst_init.log"
