// Stand-in for the installer host's API (not the real one): what an action gets on uninstall.
package com.zerog.ia.api.pub;

public interface UninstallerProxy extends IAProxy {
}
