/*
 * Answers a probe callback with the text that follows a marker in a fetched web page, up to the
 * next "<". The callback fills in defaults and calls get, which opens the connection, reads the
 * body through getPage and cuts the text out with getBetween. Fetch failures become NimException
 * with code 1000 and are reported in the reply, not thrown.
 */
package com.mycompany;

import com.brivedex.nimbus.NimException;
import com.brivedex.nimbus.NimLog;
import com.brivedex.nimbus.NimSession;
import com.brivedex.nimbus.PDS;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

public class HtmlScrapingExample {

    static final String sUrl = "http://www.sample-site.example/Default.asp?CatID=1122";
    final static NimLog logger = NimLog.getLogger(HtmlScrapingExample.class);

    /**
     * Null or empty arguments fall back to "Tlf:" and sUrl. The reply code is always 0; an error
     * shows only as a "result" entry, and "found" then holds the not-found text because found
     * stays null.
     */
    public static void exampleCallbackHtmlScraping(NimSession session, String match, String url) throws NimException {
        String found = null;
        int retcode = 0;
        String matchToUse = null;
        if (match == null || match.equals("")) {
            matchToUse = "Tlf:";
        } else {
            matchToUse = match;
        }
        String urlToUse = null;
        if (url == null || url.equals("")) {
            urlToUse = sUrl;
        } else {
            urlToUse = url;
        }
        logger.log(3, "match=" + matchToUse + ", url=" + urlToUse);
        PDS pds = new PDS();
        pds.put("match", matchToUse);
        pds.put("url", urlToUse);
        try {
            found = get(urlToUse, matchToUse);
        } catch (NimException e) {
            pds.put("result", e.toString());
        }
        if (found == null) {
            pds.put("found", "The '" + matchToUse + "' string is not found");
        } else {
            pds.put("found", found);
        }
        session.sendReply(retcode, pds);
    }

    /**
     * Returns the cut-out text for a 200 response, the status line such as "(404) Not Found" for
     * any other code, and null when the body is empty or the marker is missing.
     */
    private static String get(String u, final String match) throws NimException {
        HttpURLConnection httpcon = null;
        URL url = null;
        int code;
        String scode;
        String found = null;
        try {
            url = new URL(u);
            httpcon = (HttpURLConnection) url.openConnection();
            httpcon.setDoInput(true);
            code = httpcon.getResponseCode();
            scode = httpcon.getResponseMessage();
            logger.log(3, "(" + code + ") " + scode);
            if (code == HttpURLConnection.HTTP_OK) {
                found = getBetween(getPage(httpcon), match, "<");
            } else {
                found = "(" + code + ") " + scode;
            }
            return found;
        } catch (UnknownHostException uhe) {
            throw new NimException(1000, uhe.getMessage(), uhe);
        } catch (MalformedURLException mue) {
            throw new NimException(1000, mue.getMessage(), mue);
        } catch (IOException ioe) {
            throw new NimException(1000, ioe.getMessage(), ioe);
        } finally {
            if (httpcon != null) {
                httpcon.disconnect();
            }
        }
    }

    /**
     * Reads up to 65536 bytes at a time until read returns 0 or -1, appending each chunk as a
     * String in the platform default charset; returns null if no bytes arrive.
     */
    private static String getPage(HttpURLConnection httpcon) throws IOException {
        String s = null;
        InputStream in = httpcon.getInputStream();
        int l = 0;
        do {
            byte bytes[] = new byte[65536];
            l = in.read(bytes);
            if (l > 0) {
                if (s == null) {
                    s = "";
                }
                s += new String(bytes, 0, l);
            }
        } while (l > 0);
        in.close();
        return s;
    }

    private static String getBetween(String page, String first, String last) {
        // An empty response body gives no page
        if (page == null) {
            return null;
        }
        // Example: for page "x Tlf: 12 34<br>" and first "Tlf:", s1 starts at the marker, l1 is
        // the offset of "<" within s1, and the substring from 4 to l1 gives " 12 34", leading
        // space included.
        int l = page.indexOf(first);
        if (l != -1) {
            String s1 = page.substring(l);
            int l1 = s1.indexOf(last);
            if (l1 > -1) {
                return s1.substring(first.length(), l1);
            }
        }
        return null;
    }
}
