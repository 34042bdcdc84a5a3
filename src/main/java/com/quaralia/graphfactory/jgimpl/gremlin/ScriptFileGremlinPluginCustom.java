/*
 * A TinkerPop plugin that runs one inline Groovy script when the script engine starts. Its builder
 * collects engine names and the script text. create hands the builder to the private constructor,
 * which registers the plugin as "tinkerpop.script" with a single DefaultScriptCustomizerCustom
 * built from getScript.
 */
package com.quaralia.graphfactory.jgimpl.gremlin;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.tinkerpop.gremlin.jsr223.AbstractGremlinPlugin;
import org.apache.tinkerpop.gremlin.jsr223.Customizer;

public final class ScriptFileGremlinPluginCustom extends AbstractGremlinPlugin {

    private static final String NAME = "tinkerpop.script";

    private ScriptFileGremlinPluginCustom(final Builder builder) {
        super(NAME, builder.appliesTo, new Customizer[]{new DefaultScriptCustomizerCustom(builder.getScript())});
    }

    /**
     * The engine setup calls build() and then one builder method per configuration key, so the
     * "files" and "script" entries set in GremlinUtil arrive at files and script.
     */
    public static Builder build() {
        return new Builder();
    }

    public final static class Builder {

        private final Set<String> appliesTo = new HashSet<>();
        private List<File> files = new ArrayList<>();
        /**
         * With no call to script, the customizer receives an empty string.
         */
        private String script = "";

        private Builder() { 
        }

        /**
         * Wraps the script as a one-element list inside a one-element collection, the nested shape
         * the customizer takes. A new collection is built on each call.
         */
        public Collection<List<String>> getScript() {
            Collection<List<String>> lst = new ArrayList<>();
            List<String> item = new ArrayList<>();
            item.add(script);
            lst.add(item);
            return lst;
        }

        public Builder appliesTo(final Collection<String> scriptEngineNames) {
            appliesTo.addAll(scriptEngineNames);
            return this;
        }

        public Builder files(final List<String> files) {
            for (String f : files) {
                File file = new File(f);
                // Stops at the first missing path and throws IllegalArgumentException wrapping
                // FileNotFoundException; files checked before it stay in the list.
                if (!file.exists()) {
                    throw new IllegalArgumentException(new FileNotFoundException(f));
                }
                this.files.add(file);
            }
            return this;
        }

        public Builder script(final String script) {
            this.script = script;
            return this;
        }

        public ScriptFileGremlinPluginCustom create() {
            return new ScriptFileGremlinPluginCustom(this);
        }
    }
}
