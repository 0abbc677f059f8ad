// Stand-in for the host: keeps named attributes in a properties file on disk.
package com.mileren.attribute_store;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class PropertiesFileAttributeStore {
    private final File file;

    public PropertiesFileAttributeStore(String file) {
        this.file = new File(file);
    }

    public String get(String key) throws IOException {
        return load().getProperty(key);
    }

    /**
     * Returns the value that was removed, or null when there was none.
     */
    public String remove(final String key) throws IOException {
        return withProperties(new PropertiesHandler<String>() {
            @Override
            public String handle(Properties properties) {
                return (String) properties.remove(key);
            }
        });
    }

    /**
     * Loads the file, hands its properties to the handler and stores them back, creating the
     * folders when they are missing. Nothing is stored when the handler throws.
     */
    public synchronized <T> T withProperties(PropertiesHandler<T> handler) throws IOException {
        Properties properties = load();
        T result = handler.handle(properties);
        File parent = file.getAbsoluteFile().getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Failed to create directory " + parent);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        }
        return result;
    }

    private synchronized Properties load() throws IOException {
        Properties properties = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
        return properties;
    }
}
