/*
 * Loads typed configuration objects from JSON assets with Jackson, preferring a per-country
 * variant of the file when one exists. load builds a cache key and, on a miss, parses through
 * open, which tries the name from localizedName before the plain one, then stores the result.
 * loadMenu and loadHelp are shortcuts for fixed files. The cache is static and shared by all
 * callers, and access to it is serialized by the synchronized load.
 */
package com.qualeren.qualeren;

import android.content.res.AssetManager;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.qualeren.qualeren.model.configuration.help.HelpConfiguration;
import com.qualeren.qualeren.model.configuration.home.HomeConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the JSON configuration files of the assets. For a location "be", "X.json" is read from
 * "X_be.json" when that asset exists, else from "X.json". Results are cached per location and file.
 */
public class ConfigHandler {

    /**
     * Unknown JSON properties are ignored, so extra fields in an asset don't break parsing.
     */
    private static final ObjectMapper sMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private static final Map<String, Object> sCache = new HashMap<>();

    public static HomeConfiguration loadMenu(String location) {
        return load(location, "VPMenu.json", HomeConfiguration.class);
    }

    public static HelpConfiguration loadHelp(String location) {
        return load(location, "VPHelp.json", HelpConfiguration.class);
    }

    public static synchronized <T> T load(String location, String fileName, Class<T> type) {
        // The type is part of the key, so the same file read as two classes is cached twice. A
        // null location becomes the text "null" in the key, e.g. "null/VP.json/...", which stays
        // apart from "fr/VP.json/...".
        String key = location + "/" + fileName + "/" + type.getName();
        Object configuration = sCache.get(key);
        if (configuration == null) {
            // A parse failure throws before put, so nothing is cached and the next call tries
            // again.
            configuration = parse(location, fileName, type);
            sCache.put(key, configuration);
        }
        return type.cast(configuration);
    }

    private static <T> T parse(String location, String fileName, Class<T> type) {
        try (InputStream in = open(location, fileName)) {
            return sMapper.readValue(in, type);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read configuration " + fileName, e);
        }
    }

    private static InputStream open(String location, String fileName) throws IOException {
        AssetManager assets = App.getContext().getAssets();
        // A null location skips straight to the default file.
        if (location != null) {
            try {
                return assets.open(localizedName(fileName, location));
            } catch (IOException e) {
                // no file for this location: the default one is used
            }
        }
        return assets.open(fileName);
    }

    private static String localizedName(String fileName, String location) {
        int dot = fileName.lastIndexOf('.');
        // Without a dot the suffix goes at the end: "VPMenu" with "fr" gives "VPMenu_fr". With a
        // dot it goes before the last one, so "VPHelp.json" gives "VPHelp_fr.json".
        if (dot < 0) return fileName + "_" + location;
        return fileName.substring(0, dot) + "_" + location + fileName.substring(dot);
    }
}
