/*
 * Parses a URL string's query into a map from each key to its values in arrival order, and builds
 * a query string back from that map. The constructor checks the string with java.net.URL and wraps
 * a MalformedURLException in a RuntimeException, then parses the same raw string. From then on the
 * URL and the map change apart from each other: setUrl does not reparse, and the parameter methods
 * edit only the map.
 */
package com.dorlero.core.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UrlManager {
    private URL url;
    private Map<String, List<String>> queryMap = new HashMap<>();

    public UrlManager(String url) {
        try {
            this.url = new URL(url);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }

        queryMap = parseQuery(url);
    }

    private Map<String, List<String>> parseQuery(String query) {
        Map<String, List<String>> result = new HashMap<>();

        // Keeps only the text between the first and second commas, so "a,b?x=1,c" becomes "b?x=1".
        if (query.contains(",")) {
            query = query.split(",", -1)[1];
        }

        if (query.contains("?")) {
            // A string ending in a lone "?" splits into one piece and stays whole. Otherwise only
            // the part between the first and second "?" remains.
            if (query.split("\\?").length > 1) {
                query = query.split("\\?")[1];
            }
        }

        if (query.contains("#")) {
            query = query.split("\\#")[0];
        }

        for (String param : query.split("\\&")) {
            if (param.contains("=")) {
                // "a=b=c" splits into three pieces and so gets an empty value, as does "a=".
                // Pieces without "=" are skipped, and nothing is percent-decoded.
                String pair[] = param.split("=");

                String key = pair[0];

                String value = (pair.length == 2) ? pair[1] : "";

                put(result, key, value);
            }
        }

        return result;
    }

    private void put(Map<String, List<String>> result, String key, String value) {
        List<String> values = result.containsKey(key) ? result.get(key) : new ArrayList<String>();

        values.add(value);
        result.put(key, values);
    }

    /**
     * Returns the live map, so edits to it change what getQueryString builds.
     */
    public Map<String, List<String>> getQueryMap() {
        return queryMap;
    }

    public void setQueryMap(Map<String, List<String>> map) {
        queryMap = map;
    }

    /**
     * Keys follow HashMap iteration order and values follow list order. No leading "?" and no
     * encoding are added.
     */
    public String getQueryString() {
        StringBuffer query = new StringBuffer();

        Iterator<Map.Entry<String, List<String>>> it = queryMap.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, List<String>> entry = it.next();

            Iterator<String> valueIt = entry.getValue().iterator();

            while (valueIt.hasNext()) {
                query.append(entry.getKey() + "=" + valueIt.next());

                if (valueIt.hasNext()) {
                    query.append("&");
                }
            }

            if (it.hasNext()) {
                query.append("&");
            }
        }

        return query.toString();
    }

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public void addParameter(String key, String value) {
        put(queryMap, key, value);
    }

    public String[] getParameter(String key) {
        List<String> values = queryMap.get(key);

        if (values == null) {
            return null;
        }

        return values.toArray(new String[values.size()]);
    }

    /**
     * With no values the key is just removed.
     */
    public void setParameter(String key, String... values) {
        removeParameter(key);

        for (String value : values) {
            put(queryMap, key, value);
        }
    }

    public void removeParameter(String key) {
        queryMap.remove(key);
    }

    public String getRootPath() {
        StringBuffer rootPath = new StringBuffer();

        rootPath.append(url.getProtocol());
        rootPath.append("://");
        rootPath.append(url.getHost());

        if (url.getPort() != -1) {
            rootPath.append(":");
            rootPath.append(url.getPort());
        }

        return rootPath.toString();
    }
}
