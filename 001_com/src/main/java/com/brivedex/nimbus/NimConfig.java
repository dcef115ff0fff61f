package com.brivedex.nimbus;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads a .cfg file: sections in &lt;name&gt; ... &lt;/name&gt;, nested to any depth, holding
 * "key = value" lines. A section is named by its path, such as "setup" or "/config/alarmdefs/0".
 * The file is read on the first look-up after setFilename; setValue changes the values held here.
 */
public class NimConfig {

    private static NimConfig instance = null;

    private String sFilename = null;
    private Map<String, Object> config = null;

    /**
     * Creates a config with no file and no values.
     */
    public NimConfig() {
    }

    /**
     * Creates a config holding the values of a PDS, where each key is a section path whose value
     * is a PDS of its keys, or a "section/key" path whose value is the key's value.
     */
    public NimConfig(PDS oldData) throws NimException {
        config = createMap();
        for (Enumeration e = oldData.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            String[] parts = splitPath(key);
            if (parts.length == 0) continue;
            PDS sub = null;
            try {
                sub = oldData.getPDS(key);
            } catch (NimException notPds) {
            }
            if (sub != null) {
                for (Enumeration k = sub.keys(); k.hasMoreElements();) {
                    String subkey = (String) k.nextElement();
                    setValue(key, subkey, sub.getString(subkey));
                }
            } else {
                setValue(key.substring(0, key.lastIndexOf('/') + 1), parts[parts.length - 1], oldData.getString(key));
            }
        }
    }

    /**
     * Creates a config read from the file.
     */
    public NimConfig(String fileName) throws NimException {
        setFilename(fileName);
        load();
    }

    public static synchronized NimConfig getInstance() {
        if (instance == null) {
            instance = new NimConfig();
        }
        return instance;
    }

    /**
     * Sets the file to read; it is read on the next look-up.
     */
    public synchronized void setFilename(String fileName) {
        sFilename = fileName;
        config = null;
    }

    /**
     * Drops the values read, so the file is read again on the next look-up.
     */
    public synchronized void reset() {
        config = null;
    }

    protected Map<String, Object> createMap() {
        return new HashMap<String, Object>();
    }

    protected NimConfigParser getParser(String content) {
        return new NimConfigParser(this, content);
    }

    /**
     * Reads the whole stream (ISO-8859-1) and parses it as the content of this config.
     */
    protected synchronized void createHashtable(BufferedInputStream in) throws NimException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) {
                bos.write(b, 0, n);
            }
            config = getParser(bos.toString("ISO-8859-1")).parse();
        } catch (IOException e) {
            throw new NimException(21, "Unable to read config", e);
        }
    }

    private synchronized Map<String, Object> getConfig() throws NimException {
        if (config == null) {
            if (sFilename == null) {
                config = createMap();
            } else {
                load();
            }
        }
        return config;
    }

    private void load() throws NimException {
        try {
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(sFilename));
            try {
                createHashtable(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new NimException(21, "Unable to read config file " + sFilename, e);
        }
    }

    private static String[] splitPath(String section) {
        List<String> parts = new ArrayList<String>();
        if (section != null) {
            for (String p : section.split("/")) {
                if (p.length() > 0) parts.add(p);
            }
        }
        return parts.toArray(new String[0]);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getSection(String section, boolean create) throws NimException {
        Map<String, Object> map = getConfig();
        for (String p : splitPath(section)) {
            Object o = map.get(p);
            if (!(o instanceof Map)) {
                if (!create) return null;
                o = createMap();
                map.put(p, o);
            }
            map = (Map<String, Object>) o;
        }
        return map;
    }

    /**
     * The names of the sections in a section ("" for the top), or null when it is not there.
     */
    public String[] getSectionList(String section) throws NimException {
        return list(section, true);
    }

    /**
     * The keys of a section, or null when it is not there.
     */
    public String[] getKeyList(String section) throws NimException {
        return list(section, false);
    }

    private synchronized String[] list(String section, boolean sections) throws NimException {
        Map<String, Object> map = getSection(section, false);
        if (map == null) return null;
        List<String> names = new ArrayList<String>();
        for (Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Object> e = it.next();
            if ((e.getValue() instanceof Map) == sections) names.add(e.getKey());
        }
        return names.toArray(new String[0]);
    }

    /**
     * The value of a key, or null when it is not there.
     */
    public synchronized String getValueAsString(String section, String key) throws NimException {
        Map<String, Object> map = getSection(section, false);
        Object o = (map == null) ? null : map.get(key);
        return (o instanceof String) ? (String) o : null;
    }

    public String getValueAsString(String section, String key, String def) throws NimException {
        String v = getValueAsString(section, key);
        return (v == null) ? def : v;
    }

    /**
     * The value of the key in the first of the sections that holds it.
     */
    public String getValueAsString(String[] sections, String key, String def) throws NimException {
        for (int i = 0; sections != null && i < sections.length; i++) {
            String v = getValueAsString(sections[i], key);
            if (v != null) return v;
        }
        return def;
    }

    public int getValueAsInt(String[] sections, String key, int def) throws NimException {
        String v = getValueAsString(sections, key, null);
        if (v == null) return def;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new NimException(80, "Value " + v + " of " + key + " is not a number", e);
        }
    }

    /**
     * "yes", "true", "on" and "1" are true, any other value false.
     */
    public boolean getValueAsBoolean(String[] sections, String key, boolean def) throws NimException {
        String v = getValueAsString(sections, key, null);
        if (v == null) return def;
        v = v.trim().toLowerCase();
        return v.equals("yes") || v.equals("true") || v.equals("on") || v.equals("1");
    }

    /**
     * Sets a value, making the sections of its path as needed.
     */
    public synchronized void setValue(String section, String key, String value) throws NimException {
        getSection(section, true).put(key, value);
    }
}
