// Stand-in for Google Analytics v4 (not served): hit builders that give the hit's parameters.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {
    /**
     * The library's event builder also has label and value setters; these hits carry only category
     * and action.
     */
    public static class EventBuilder {
        private final Map<String, String> hit = new LinkedHashMap<String, String>();

        public EventBuilder() { hit.put("&t", "event"); }
        public EventBuilder setCategory(String category) { hit.put("&ec", category); return this; }
        public EventBuilder setAction(String action) { hit.put("&ea", action); return this; }
        public Map<String, String> build() { return new LinkedHashMap<String, String>(hit); }
    }

    public static class ExceptionBuilder {
        private final Map<String, String> hit = new LinkedHashMap<String, String>();

        public ExceptionBuilder() { hit.put("&t", "exception"); }
        public ExceptionBuilder setDescription(String description) { hit.put("&exd", description); return this; }
        public ExceptionBuilder setFatal(boolean fatal) { hit.put("&exf", fatal ? "1" : "0"); return this; }
        public Map<String, String> build() { return new LinkedHashMap<String, String>(hit); }
    }
}
