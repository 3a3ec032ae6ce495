/*
 * Replacement of Google's Geocoding API (maps/api/geocode/json: address or components) and
 * Places autocomplete (maps/api/place/autocomplete/json) for local runs and tests: answers from the small
 * gazetteer in the data ("gazetteer": description, placeId, reference, lat, lng, types, components).
 * A request without an API key is denied as the real service does.
 */
package stubs.server;

import static stubs.server.LocalServers.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Registers the geocode and autocomplete handlers, which search only the data's gazetteer,
 * matching the start of a description or the start of one of its words. Unlike Google, any
 * non-blank key is accepted. A geocode request with neither address nor components answers
 * ZERO_RESULTS here, where Google answers INVALID_REQUEST.
 */
final class GoogleRoutes {
    private GoogleRoutes() {
    }

    static void register() {
        route("GET", "maps/api/geocode/json", (req, m) -> {
            if (req.param("key") == null || req.param("key").isBlank()) return denied();
            List<JsonObject> found = req.param("address") == null ? new ArrayList<>(list(data, "gazetteer")) : search(req.param("address"));
            if (req.param("components") != null) found.removeIf(entry -> !matchesComponents(entry, req.param("components")));
            if (req.param("address") == null && req.param("components") == null) found.clear();
            JsonArray results = new JsonArray();
            for (JsonObject entry : found) {
                JsonObject location = o("lat", d(entry, "lat", 0), "lng", d(entry, "lng", 0));
                results.add(o("address_components", entry.get("components"),
                        "formatted_address", s(entry, "description"),
                        "geometry", o("location", location, "location_type", "APPROXIMATE",
                                "viewport", o("northeast", location, "southwest", location)),
                        "place_id", s(entry, "placeId"),
                        "types", entry.get("types")));
            }
            return ok(o("results", results, "status", results.size() == 0 ? "ZERO_RESULTS" : "OK"));
        });
        route("GET", "maps/api/place/autocomplete/json", (req, m) -> {
            if (req.param("key") == null || req.param("key").isBlank()) return denied();
            String input = req.param("input");
            if (input == null || input.isBlank()) return ok(o("predictions", new JsonArray(), "status", "INVALID_REQUEST"));
            JsonArray predictions = new JsonArray();
            for (JsonObject entry : search(input)) {
                String description = s(entry, "description");
                JsonArray terms = new JsonArray();
                int offset = 0;
                for (String term : description.split(", ")) {
                    terms.add(o("offset", offset, "value", term));
                    offset += term.length() + 2;
                }
                int match = description.toLowerCase(Locale.US).indexOf(input.trim().toLowerCase(Locale.US));
                predictions.add(o("description", description,
                        "id", s(entry, "placeId"),
                        "place_id", s(entry, "placeId"),
                        "reference", s(entry, "reference"),
                        "terms", terms,
                        "types", entry.get("types"),
                        "matched_substrings", a(List.of(o("offset", Math.max(match, 0), "length", input.trim().length())))));
            }
            return ok(o("predictions", predictions, "status", predictions.size() == 0 ? "ZERO_RESULTS" : "OK"));
        });
    }

    private static Res denied() {
        return ok(o("results", new JsonArray(), "predictions", new JsonArray(), "status", "REQUEST_DENIED",
                "error_message", "You must use an API key to authenticate each request."));
    }

    /** Gazetteer entries whose description starts with the text or has a word starting with it (commas ignored). */
    static List<JsonObject> search(String text) {
        String wanted = text.trim().toLowerCase(Locale.US).replace(",", "");
        List<JsonObject> found = new ArrayList<>();
        if (wanted.isEmpty()) return found;
        for (JsonObject entry : list(data, "gazetteer")) {
            String description = String.valueOf(s(entry, "description")).toLowerCase(Locale.US).replace(",", "");
            if (description.startsWith(wanted) || description.contains(" " + wanted)) found.add(entry);
        }
        return found;
    }

    /** The gazetteer entry with this reference or place id. */
    static JsonObject entry(String referenceOrPlaceId) {
        JsonObject entry = find("gazetteer", "reference", referenceOrPlaceId);
        return entry != null ? entry : find("gazetteer", "placeId", referenceOrPlaceId);
    }

    /** Whether the entry matches every "type:value" filter of a components parameter. */
    private static boolean matchesComponents(JsonObject entry, String components) {
        for (String filter : components.split("\\|")) {
            int colon = filter.indexOf(':');
            if (colon < 0) continue;
            String type = filter.substring(0, colon).trim();
            String value = filter.substring(colon + 1).trim();
            if (value.isEmpty()) continue;
            boolean matched = false;
            for (JsonObject component : list(entry, "components")) {
                if (strings(component, "types").contains(type)
                        && (value.equalsIgnoreCase(s(component, "long_name")) || value.equalsIgnoreCase(s(component, "short_name")))) {
                    matched = true;
                }
            }
            if (!matched) return false;
        }
        return true;
    }
}
