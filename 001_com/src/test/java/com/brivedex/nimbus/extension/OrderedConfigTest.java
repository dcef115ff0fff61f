package com.brivedex.nimbus.extension;

import static org.junit.jupiter.api.Assertions.*;

import com.brivedex.nimbus.PDS;

import org.junit.jupiter.api.Test;

class OrderedConfigTest {

    @Test
    void keepsOrderInFlatAndSectionForm() throws Exception {
        OrderedConfig c = new OrderedConfig();
        c.loadString("<setup>\n b = 1\n a = 2\n</setup>\n");
        c.setValue("config/alarmdefs/0", "def0key0", "def0val0");
        String flat = c.getPDS(true).toString();
        assertEquals("/setup/b = 1\n/setup/a = 2\n/config/alarmdefs/0/def0key0 = def0val0\n", flat);
        PDS sections = c.getPDS(false);
        assertEquals("2", sections.getPDS("/setup").getString("a"));
        PDS set = c.getPDSForProbeConfigSet();
        assertEquals("", set.getString("/setup/"));
        OrderedConfig copy = new OrderedConfig(sections);
        assertEquals("def0val0", copy.getValueAsString("config/alarmdefs/0", "def0key0"));
    }
}
