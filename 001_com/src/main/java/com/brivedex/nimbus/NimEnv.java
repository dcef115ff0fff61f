/*
 * Resolves configuration values by scanning a ".properties" file in the working directory first,
 * then falling back to the process environment. The two static fields are looked up once, when the
 * class loads.
 */
package com.brivedex.nimbus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class NimEnv {
    public static String NIM_ROOT = getNimEnv("NIM_ROOT");
    public static String NIM_DEVICE_ID = getNimEnv("NIM_DEVICE_ID");

    /**
     * Looks a key up in the .properties file, then in the environment.
     */
    public static String get(String key) {
        return getNimEnv(key);
    }

    private static  String getNimEnv(String key) {
        String value;
        value = getFromFile(key);
        // An empty value in the file counts as absent, so the environment variable is used
        // instead.
        if (value == null || value.equals("")) {
            value = System.getenv(key);
        }
        return value;
    }

    private static String getFromFile(String key) {
        String line;
        String val = null;
        File file = new File (".properties");

        if (file.exists()) {
            try {
                BufferedReader buf = new BufferedReader(new FileReader(file));
                line = buf.readLine();
                while (line != null) {
                    if (line.startsWith(key)) {
                        // The first line that begins with the key wins, and the one character
                        // right after the key is skipped: "NIM_ROOT=/opt" gives "/opt".
                        val = line.substring(key.length()+1).trim();
                        break;
                    }
                    line = buf.readLine();
                }
                buf.close();
            } catch (Exception ignored) {}
        }
        return val;
    }
}
