/*
 * Binds a configuration root through JAXB field access, so ConfigAdapter can read a .cfg's setup
 * section as typed values: loglevel is parsed as an int and logfile kept as text.
 */
package com.brivedex.install.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** A .cfg read through JAXB: section "setup" with its keys. */
@XmlRootElement(name = "configuration")
@XmlAccessorType(XmlAccessType.FIELD)
public class Setup {
    @XmlElement(name = "setup")
    public Section setup;

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Section {
        public int loglevel;
        public String logfile;
    }
}
