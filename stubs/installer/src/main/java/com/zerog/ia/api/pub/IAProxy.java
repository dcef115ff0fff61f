// Stand-in for the installer host's API (not the real one): only the members the installer
// actions of 001_com call. The host itself is played by standin.installer.Runner.
package com.zerog.ia.api.pub;

/**
 * Access to the installer's variables, such as "$USER_INSTALL_DIR$" or "prop.os.name".
 */
public interface IAProxy {
    /** Returns the variable's value, or null when it is not set. */
    Object getVariable(String name);

    void setVariable(String name, Object value);
}
