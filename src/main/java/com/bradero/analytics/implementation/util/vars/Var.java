package com.bradero.analytics.implementation.util.vars;

/**
 * A named setting held as text, read back as the type that its caller needs. Text that is not a
 * number reads as 0.
 */
public class Var {

    private final String name;
    private String value;

    public Var(String name, float defaultValue) {
        // Defaults are kept as text: 1.0f is stored as "1.0".
        this(name, Float.toString(defaultValue));
    }

    public Var(String name, int defaultValue) {
        this(name, Integer.toString(defaultValue));
    }

    public Var(String name, boolean defaultValue) {
        this(name, Boolean.toString(defaultValue));
    }

    public Var(String name, String defaultValue) {
        this.name = name;
        this.value = defaultValue;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean getBoolValue() {
        // Only "true", in any case, reads as true; other text and null read as false.
        return Boolean.parseBoolean(value);
    }

    public int getIntValue() {
        // Truncates toward zero: "2.9" gives 2, "-2.9" gives -2, "abc" gives 0.
        return (int) getFloatValue();
    }

    public float getFloatValue() {
        try {
            return Float.parseFloat(value);
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
