// Stand-in for the installer host's API (not the real one): what an action gets on install.
package com.zerog.ia.api.pub;

public interface InstallerProxy extends IAProxy {
}
