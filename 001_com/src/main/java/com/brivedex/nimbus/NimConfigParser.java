/*
 * Turns text made of angle-bracket tagged sections holding key=value lines into nested maps. The
 * public parse scans to each top-level '<', reads the tag name with getTag, and the recursive
 * section parse fills a new map with trimmed string values and nested section maps until the
 * matching closing tag. It then stores that map under the tag name in its parent map. All methods
 * share one read cursor and line counter, so an instance parses its content once, front to back,
 * and errors carry the current line.
 */
package com.brivedex.nimbus;

import java.util.Map;

/**
 * This class parses the Brivedex configuration files.
 */
public class NimConfigParser {
    private static final int NOT_FOUND = -1;
    private static final String CONFIG_ERROR_BASE = "Config error at line ";

    private static final char EQUALS_TAG = '=';
    private static final String EQUALS_STR = String.valueOf(EQUALS_TAG);
    private static final String CLOSING_SLASH = "/";
    private static final char CARRIAGE_RETURN = '\r';
    private static final char TAB = '\t';
    private static final char NEW_LINE = '\n';
    private static final char CLOSE_TAG = '>';
    private static final char OPEN_TAG = '<';

    private final NimConfig nimConfig;
    private final String content;
    /**
     * Position of the next character to read, advanced by both parse methods and getTag; line is
     * the 1-based line number used in error messages.
     */
    private int index;
    private int line;

    /**
     * Initiates a new instance of the parser
     *
     * @param nimConfig   the config instance used for creating new maps
     * @param content  the content of the configuration file
     */
    public NimConfigParser(NimConfig nimConfig, String content) {
        this.nimConfig = nimConfig;
        this.content = content;
        this.index = 0;
        this.line = 1;
    }

    /**
     * Parse a configuration file using the given content
     * @return a configuration tree map
     * @throws com.brivedex.nimbus.NimException on a parse error
     */
    public Map<String, Object> parse() throws NimException {
        // Stays null until the first section; each later top-level section is added to the map
        // returned for the first, so "<a>\nx=1\n</a>\n<b>\n</b>" yields {a={x=1}, b={}}.
        Map<String, Object> map = null;
        try {
            while(index < content.length()) {
                // Outside sections, every character except '<' and newline is skipped.
                char c = content.charAt(index++);
                if(OPEN_TAG == c) {
                    map = parse(map, getTag());
                } else if(NEW_LINE == c) {
                    ++line;
                }
            }
            if(map == null) {
                throw new NimException(90, "No < in the config file");
            }
            return map;
        } catch (NimException ne) {
            throw ne;
        } catch (Exception e) {
            throw new NimException(90, e);
        }
    }

    protected Map<String, Object> parse(Map<String, Object> parentMap, final String myTag) throws NimException {
        StringBuilder keyvalue = new StringBuilder();
        Map<String, Object> ht = nimConfig.createMap();
        // Map that receives this section's map under myTag when the closing tag is reached.
        Map<String, Object> safeMap = (null == parentMap ? nimConfig.createMap() :  parentMap);
        // Becomes true after the first '=' on a line; from then on spaces, tabs, carriage returns
        // and '<' are kept as value text, while before it they are dropped, so "a b = c" gives key
        // "ab".
        boolean insidevalue = false;

        try {
            while(index < content.length()) {
                char c = content.charAt(index++);
                switch(c) {
                    case EQUALS_TAG: {
                        insidevalue = true;
                        keyvalue.append(c);
                        break;
                    }
                    case NEW_LINE: {
                        if(keyvalue.length() > 0) {
                            // Splits at the first '=', so "k=a=b" gives key "k" and value "a=b".
                            int l = keyvalue.indexOf(EQUALS_STR);
                            if(NOT_FOUND == l) {
                                handleUnmatchedKey(keyvalue);
                            } else {
                                // long and short key == key
                                String key = keyvalue.substring(0, l).trim().intern();
                                String value = keyvalue.substring(l + 1).trim();
                                // A repeated key replaces the earlier value in the same section.
                                ht.put(key, value);
                            }
                            // A line that was only whitespace leaves the buffer empty and adds no
                            // entry.
                            keyvalue.delete(0, keyvalue.length());
                        }
                        ++line;
                        insidevalue = false;

                        break;
                    }
                    case CARRIAGE_RETURN:
                    case TAB:
                    case ' ': {
                        if(insidevalue) {
                            keyvalue.append(c);
                        }
                        break;
                    }
                    case OPEN_TAG: {
                        if(insidevalue) {
                            keyvalue.append(OPEN_TAG);
                            break;
                        }
                        String tag = getTag();
                        if(tag.startsWith(CLOSING_SLASH)) {
                            tag = tag.substring(1);
                            // The closing name must equal myTag exactly; "</b>" inside section a
                            // throws "Config error at line N</b>".
                            if(tag.equals(myTag)) {
                                safeMap.put(myTag.intern(), ht);
                                return safeMap;
                            } else {
                                throw new NimException(90, CONFIG_ERROR_BASE + line + OPEN_TAG + CLOSING_SLASH + tag);
                            }
                        } else {
                            // The nested section's map is put into ht under its own tag by the
                            // recursive call.
                            parse(ht, tag);
                        }
                        break;
                    }
                    default: {
                        keyvalue.append(c);
                    }
                }
            }
        } catch (NimException ne) {
            throw ne;
        } catch (Exception e) {
            throw new NimException(1, e);
        }
        // Reached only when the content ends before this section's closing tag.
        return null;
    }

    /**
     * Called when a line does not contain equals (=). This implementation throws an exception.
     * @param keyvalue  the collected content of the line. No trailing newline.
     * @throws com.brivedex.nimbus.NimException on exception or error
     */
    protected void handleUnmatchedKey(StringBuilder keyvalue) throws NimException {
        throw new NimException(90, CONFIG_ERROR_BASE + line + keyvalue + "; missing '='");
    }

    /**
     * Reads from the cursor up to '>', consumes it and returns the text before it; newlines inside
     * are counted and kept in the name, and with no '>' the rest of the content is returned.
     */
    protected String getTag() {
        StringBuilder tag = new StringBuilder();
        while(index < content.length()) {
            char c = content.charAt(index++);
            switch(c) {
                case NEW_LINE: {
                    ++line;
                    break;
                }
                case CLOSE_TAG: {
                    return tag.toString();
                }
                default: {
                }
            }
            tag.append(c);
        }
        return tag.toString();
    }

}
