package com.bradero.analytics.implementation.util.vars;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

/**
 * Reads and writes vars as a plain name=value text file.
 */
public class VarIO {

    /**
     * Sets each listed var that the file holds; the others keep their values.
     */
    public static void read(File file, List<Var> vars) throws IOException {
        Properties values = new Properties();
        // A missing file throws FileNotFoundException, an IOException.
        InputStream input = new FileInputStream(file);
        try {
            values.load(input);
        } finally {
            input.close();
        }
        for (Var var : vars) {
            String value = values.getProperty(var.getName());
            // Keys in the file that match no var are ignored.
            if (value != null) {
                var.setValue(value);
            }
        }
    }

    /**
     * Saves every var that has a value.
     */
    public static void write(File file, List<Var> vars) throws IOException {
        Properties values = new Properties();
        for (Var var : vars) {
            // Null values are left out, so a later read keeps that var's current value.
            if (var.getValue() != null) {
                values.setProperty(var.getName(), var.getValue());
            }
        }
        // Overwrites the file, so keys not in this list are lost.
        OutputStream output = new FileOutputStream(file);
        try {
            // Properties.store writes a timestamp comment line first, and keys come out in no
            // fixed order.
            values.store(output, null);
        } finally {
            output.close();
        }
    }
}
