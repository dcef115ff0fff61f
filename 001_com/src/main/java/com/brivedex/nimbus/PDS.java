/*
 * Holds named values in a map and converts them between the stored type and the type a getter asks
 * for: getString decodes byte arrays with the PDS charset, getInt parses text, and getPDS parses
 * byte arrays as binary form. getPDSAsBytes turns the map into the binary form, recursing into
 * nested PDS values and table rows, and makePDS reads that form back, giving each nested PDS and
 * row this PDS's charset before parsing it. Keys are always UTF-8, and only string values use the
 * charset. Tables are held as PDSTable lists that putTable builds up row by row.
 */
package com.brivedex.nimbus;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The message container of the bus: named values of type String, int, long, double, byte[],
 * nested PDS and tables (lists of PDS rows).
 * <p>
 * Its binary form, used on the wire and in the cache files, is a run of entries:
 * the key, a 0 byte, a type byte, a 4-byte big-endian length and the value. Strings use the
 * PDS charset, numbers are fixed width, a nested PDS is its own binary form and a table is a
 * run of rows, each a 4-byte length and the row's binary form. An empty PDS has no bytes;
 * a key put with a null value is left out.
 */
public class PDS {

    /**
     * Each type code is one ASCII letter, written right after the key's 0 byte. makePDS switches
     * on these letters and rejects any other byte with code 5.
     */
    private static final byte T_STRING = 's';
    private static final byte T_INT = 'i';
    private static final byte T_LONG = 'l';
    private static final byte T_DOUBLE = 'd';
    private static final byte T_BYTES = 'b';
    private static final byte T_PDS = 'p';
    private static final byte T_TABLE = 't';

    /**
     * getHashTable runs during field initialisation, before a subclass's own fields are set, so an
     * override cannot rely on them.
     */
    private final Map data = getHashTable();
    private String sCharset = "UTF-8";

    public PDS() {
    }

    /**
     * Creates a PDS from its binary form, as written by getPDSAsBytes.
     */
    public PDS(byte[] bytes) throws NimException {
        // A null array leaves the PDS empty, and so does an empty array, because makePDS's loop
        // never runs.
        if (bytes != null) {
            makePDS(bytes, 0, bytes.length);
        }
    }

    /**
     * The map that holds the entries; subclasses may supply another kind.
     */
    protected Map getHashTable() {
        return new HashMap();
    }

    /**
     * Sets the charset of the strings in the binary form.
     */
    public void setCharset(String charset) {
        sCharset = charset;
    }

    ///////////
    //  Put  //
    ///////////

    public void put(String key, String value) {
        // A null value is kept, so containsKey is true. getValue still treats it as missing, and
        // getPDSAsBytes leaves it out.
        data.put(key, value);
    }

    public void put(String key, int value) {
        data.put(key, Integer.valueOf(value));
    }

    public void put(String key, long value) {
        data.put(key, Long.valueOf(value));
    }

    public void put(String key, double value) {
        data.put(key, Double.valueOf(value));
    }

    public void put(String key, byte[] value) {
        data.put(key, value);
    }

    public void put(String key, PDS value) {
        data.put(key, value);
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    public void putInt(String key, int value) {
        put(key, value);
    }

    public void putPDS(String key, PDS value) {
        put(key, value);
    }

    /**
     * Appends a row to the table of that name, creating the table when needed.
     */
    public void putTable(String key, PDS row) {
        // Any value under this key that is not a table is replaced. A string put earlier is
        // dropped, and the table starts with this row.
        Object o = data.get(key);
        if (!(o instanceof PDSTable)) {
            o = new PDSTable();
            data.put(key, o);
        }
        ((PDSTable) o).add(row);
    }

    ///////////
    //  Get  //
    ///////////

    public boolean containsKey(String key) {
        return data.containsKey(key);
    }

    public Enumeration keys() {
        // The keys are copied into a list first, so a put made while enumerating neither shows up
        // nor breaks the enumeration.
        return Collections.enumeration(new ArrayList(data.keySet()));
    }

    private Object getValue(String key) throws NimException {
        Object o = data.get(key);
        // A key that is absent and a key stored with null both throw code 4.
        if (o == null) {
            throw new NimException(4, "No such key in PDS: " + key);
        }
        return o;
    }

    public String getString(String key) throws NimException {
        Object o = getValue(key);
        if (o instanceof byte[]) {
            return decode((byte[]) o, 0, ((byte[]) o).length);
        }
        // Any other value is turned to text with toString. For example, an Integer 42 gives "42"
        // and a Double 1.5 gives "1.5".
        if (o instanceof PDS || o instanceof PDSTable) {
            throw new NimException(5, "Key " + key + " is not a string");
        }
        return o.toString();
    }

    public String getString(String key, String def) {
        try {
            // The default covers both a missing key and a value of the wrong kind, such as a
            // nested PDS.
            return containsKey(key) ? getString(key) : def;
        } catch (NimException e) {
            return def;
        }
    }

    public String getStringIfExists(String key) {
        return getString(key, null);
    }

    public String getValueAsString(String key) {
        return getString(key, null);
    }

    public int getInt(String key) throws NimException {
        Object o = getValue(key);
        // Numbers are narrowed to int. A Double 3.9 gives 3, and a Long outside the int range
        // keeps only its low 32 bits.
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        try {
            // Text is trimmed before it is parsed, so " 12 " gives 12. A nested PDS fails inside
            // getString with code 5, and that exception propagates.
            return Integer.parseInt(getString(key).trim());
        } catch (NumberFormatException e) {
            throw new NimException(5, "Key " + key + " is not an integer", e);
        }
    }

    public int getInt(String key, int def) {
        try {
            return containsKey(key) ? getInt(key) : def;
        } catch (NimException e) {
            return def;
        }
    }

    public int getIntIfExists(String key) {
        // A missing key and a stored 0 both give 0.
        return getInt(key, 0);
    }

    public byte[] getBytes(String key) throws NimException {
        Object o = getValue(key);
        if (o instanceof byte[]) {
            return (byte[]) o;
        }
        if (o instanceof PDS) {
            // A nested PDS is serialised again on each call.
            return ((PDS) o).getPDSAsBytes();
        }
        return encode(getString(key));
    }

    public byte[] getBytes(String key, byte[] def) {
        try {
            return containsKey(key) ? getBytes(key) : def;
        } catch (NimException e) {
            return def;
        }
    }

    /**
     * A nested PDS; binary values are read as the binary form of a PDS.
     */
    public PDS getPDS(String key) throws NimException {
        Object o = getValue(key);
        if (o instanceof PDS) {
            return (PDS) o;
        }
        if (o instanceof byte[]) {
            // The byte array is parsed on each call into a new PDS, so changing that PDS leaves
            // the stored bytes as they were.
            return new PDS((byte[]) o);
        }
        throw new NimException(5, "Key " + key + " is not a PDS");
    }

    public PDS[] getTablePDSs(String key) throws NimException {
        Object o = getValue(key);
        if (o instanceof PDSTable) {
            return (PDS[]) ((PDSTable) o).toArray(new PDS[0]);
        }
        if (o instanceof PDS) {
            // A single nested PDS is returned as a table of one row.
            return new PDS[] { (PDS) o };
        }
        throw new NimException(5, "Key " + key + " is not a table");
    }

    public PDS[] getTablePDSsIfPresent(String key) {
        try {
            return containsKey(key) ? getTablePDSs(key) : null;
        } catch (NimException e) {
            return null;
        }
    }

    ////////////////////
    //  Binary form   //
    ////////////////////

    /**
     * The number of bytes of the binary form.
     */
    public int nativecountbytes() throws NimException {
        // The count is the length of the full binary form, so this costs as much as building it.
        return getPDSAsBytes().length;
    }

    /**
     * Writes the binary form into buf at offset.
     * @return the offset just past what was written
     */
    public int makebuffer(byte[] buf, int offset) throws NimException {
        byte[] b = getPDSAsBytes();
        // buf must have room for the whole form from offset on; System.arraycopy throws when it
        // does not.
        System.arraycopy(b, 0, buf, offset, b.length);
        return offset + b.length;
    }

    public byte[] getPDSAsBytes() throws NimException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            // Entries come out in the map's iteration order, not the order they were put in.
            for (Iterator it = data.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                Object v = e.getValue();
                if (v == null) {
                    continue;
                }
                // The reader ends a key at the first 0 byte, so a key must not contain a 0
                // character.
                out.write(((String) e.getKey()).getBytes("UTF-8"));
                out.write(0);
                byte[] b;
                if (v instanceof Integer) {
                    out.write(T_INT);
                    // ByteBuffer writes big-endian by default, which matches the big-endian length
                    // that DataOutputStream.writeInt writes.
                    b = ByteBuffer.allocate(4).putInt(((Integer) v).intValue()).array();
                } else if (v instanceof Long) {
                    out.write(T_LONG);
                    b = ByteBuffer.allocate(8).putLong(((Long) v).longValue()).array();
                } else if (v instanceof Double) {
                    out.write(T_DOUBLE);
                    b = ByteBuffer.allocate(8).putDouble(((Double) v).doubleValue()).array();
                } else if (v instanceof byte[]) {
                    out.write(T_BYTES);
                    b = (byte[]) v;
                } else if (v instanceof PDS) {
                    out.write(T_PDS);
                    b = ((PDS) v).getPDSAsBytes();
                } else if (v instanceof PDSTable) {
                    out.write(T_TABLE);
                    ByteArrayOutputStream rows = new ByteArrayOutputStream();
                    DataOutputStream rout = new DataOutputStream(rows);
                    // Each row is its length followed by its bytes. Rows of 10 and 0 bytes make an
                    // 18-byte value: 4 + 10 + 4 + 0.
                    for (Iterator r = ((PDSTable) v).iterator(); r.hasNext();) {
                        byte[] rb = ((PDS) r.next()).getPDSAsBytes();
                        rout.writeInt(rb.length);
                        rout.write(rb);
                    }
                    b = rows.toByteArray();
                } else {
                    // Strings, and any other type not matched above, are written as the charset
                    // bytes of their text.
                    out.write(T_STRING);
                    b = encode(v.toString());
                }
                // An entry takes key length + 6 + n bytes. For example, key "id" with an int takes
                // 2 + 1 + 1 + 4 + 4 = 12 bytes.
                out.writeInt(b.length);
                out.write(b);
            }
            return bos.toByteArray();
        } catch (IOException e) {
            throw new NimException(5, "Unable to build the PDS buffer", e);
        }
    }

    /**
     * Reads len bytes of binary form from buf at offset into this PDS.
     */
    public void makePDS(byte[] buf, int offset, int len) throws NimException {
        int end = offset + len;
        int i = offset;
        try {
            while (i < end) {
                int z = i;
                // This scan for the key's end is not bounded by end. Running off buf raises an
                // index error, which the catch below wraps as code 5.
                while (buf[z] != 0) {
                    z++;
                }
                String key = new String(buf, i, z - i, "UTF-8");
                // The type byte sits just after the 0 byte, and the length in the next four bytes,
                // so the value starts at z + 6.
                byte type = buf[z + 1];
                int n = ByteBuffer.wrap(buf, z + 2, 4).getInt();
                int v = z + 6;
                // The check keeps each value inside this slice, so a nested parse cannot read past
                // its parent's range.
                if (n < 0 || v + n > end) {
                    throw new NimException(5, "Malformed PDS at key " + key);
                }
                switch (type) {
                    // Fixed-width values are read at their own width from v, and n is used only to
                    // step to the next entry.
                    case T_INT: put(key, ByteBuffer.wrap(buf, v, 4).getInt()); break;
                    case T_LONG: put(key, ByteBuffer.wrap(buf, v, 8).getLong()); break;
                    case T_DOUBLE: put(key, ByteBuffer.wrap(buf, v, 8).getDouble()); break;
                    case T_STRING: put(key, decode(buf, v, n)); break;
                    case T_BYTES: {
                        byte[] b = new byte[n];
                        System.arraycopy(buf, v, b, 0, n);
                        put(key, b);
                        break;
                    }
                    case T_PDS: {
                        PDS p = new PDS();
                        // The nested PDS gets this charset before it parses, so its strings decode
                        // the same way as this PDS's strings.
                        p.setCharset(sCharset);
                        p.makePDS(buf, v, n);
                        put(key, p);
                        break;
                    }
                    case T_TABLE: {
                        PDSTable t = new PDSTable();
                        int r = v;
                        // Rows are read one by one until the value's end. Each step skips the
                        // 4-byte length and the row's bytes.
                        while (r < v + n) {
                            int rl = ByteBuffer.wrap(buf, r, 4).getInt();
                            PDS row = new PDS();
                            row.setCharset(sCharset);
                            row.makePDS(buf, r + 4, rl);
                            t.add(row);
                            r += 4 + rl;
                        }
                        // The table is built whole, then stored directly under its key, replacing
                        // any value that key held.
                        data.put(key, t);
                        break;
                    }
                    default:
                        throw new NimException(5, "Unknown PDS type " + type + " at key " + key);
                }
                i = v + n;
            }
        } catch (NimException e) {
            // NimExceptions from nested parses keep their own code and message, while other
            // failures, such as index errors, become code 5.
            throw e;
        } catch (Exception e) {
            throw new NimException(5, "Malformed PDS", e);
        }
    }

    private byte[] encode(String s) throws NimException {
        try {
            // An unknown charset fails here with code 5 when writing, but decode below falls back
            // to the platform default instead.
            return s.getBytes(sCharset);
        } catch (UnsupportedEncodingException e) {
            throw new NimException(5, "Unsupported charset " + sCharset, e);
        }
    }

    private String decode(byte[] b, int off, int len) {
        try {
            return new String(b, off, len, sCharset);
        } catch (UnsupportedEncodingException e) {
            return new String(b, off, len);
        }
    }

    /**
     * One line a key, nested PDS and table rows indented.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        append(sb, "");
        return sb.toString();
    }

    private void append(StringBuffer sb, String indent) {
        for (Iterator it = data.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            Object v = e.getValue();
            // Each key is written as "key = value". For example, an int 7 under "n" gives "n = 7".
            sb.append(indent).append(e.getKey()).append(" = ");
            if (v instanceof PDS) {
                sb.append("PDS\n");
                ((PDS) v).append(sb, indent + "    ");
            } else if (v instanceof PDSTable) {
                List rows = (List) v;
                sb.append("table of ").append(rows.size()).append('\n');
                for (int i = 0; i < rows.size(); i++) {
                    // Each table row gets an index line such as "  [0]", and its entries are
                    // indented four spaces deeper.
                    sb.append(indent).append("  [").append(i).append("]\n");
                    ((PDS) rows.get(i)).append(sb, indent + "    ");
                }
            } else if (v instanceof byte[]) {
                sb.append("<").append(((byte[]) v).length).append(" bytes>\n");
            } else {
                sb.append(v).append('\n');
            }
        }
    }

    /** The rows of a table. */
    private static class PDSTable extends ArrayList {
        private static final long serialVersionUID = 1L;
    }
}
