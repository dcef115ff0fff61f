// Stand-in for the installer host's API (not the real one): the failure an action may throw.
package com.zerog.ia.api.pub;

public class InstallException extends Exception {
    private static final long serialVersionUID = 1L;
}
