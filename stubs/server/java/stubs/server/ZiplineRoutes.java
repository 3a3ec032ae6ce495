/*
 * Plain stand-in of the Zipline payment server (R.string.ziplineBaseUrl, AuthService/AuthTypeBasic/...)
 * for local runs and tests. It commands no pumps: FindStores lists the data's stores of a merchant within
 * range, GetAuthToken logs in with the data's e-mail and PIN and opens a session, ActivateStorePump marks
 * the session's pump activated (unknown and busy pumps are refused), CancelCardTransaction cancels it, and
 * GetTransactionResultsEx completes activated sessions and reports them, so receipts list what was done.
 * Data: "zipline" {apiUser, apiSecret, retailerToken, merchants, users [email, pin], stores [...]}.
 */
package stubs.server;

import static stubs.server.LocalServers.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

final class ZiplineRoutes {
    private static final String BASE = "AuthService/AuthTypeBasic/";

    private ZiplineRoutes() {
    }

    static void register() {
        route("POST", BASE + "FindStores", (req, m) -> {
            if (!authorized(req)) return error(401, "Unauthorized");
            String merchantId = req.f("MerchantID");
            if (!strings(zipline(), "merchants").contains(merchantId)) return ok(result(2, "Unknown merchant " + merchantId));
            Double lat = num(req.f("SourceLatitude"));
            Double lng = num(req.f("SourceLongitude"));
            double range = d(req.json(), "RangeMiles", 1.0);
            JsonArray stores = new JsonArray();
            for (JsonObject store : list(zipline(), "stores")) {
                Double distance = milesTo(store, lat, lng);
                if (!merchantId.equals(s(store, "merchantID")) || distance == null || distance > range) continue;
                stores.add(o("StoreID", s(store, "storeID"), "StoreCode", s(store, "storeCode"), "StoreName", s(store, "name"),
                        "Street", s(store, "street"), "City", s(store, "city"), "State", s(store, "state"), "Zip", s(store, "zip"),
                        "Latitude", d(store, "lat", 0), "Longitude", d(store, "lng", 0), "PosType", (int) d(store, "posType", 2),
                        "MerchantID", merchantId, "DistanceMiles", Math.round(distance * 100) / 100.0,
                        "NumberOfPumps", (int) d(store, "pumps", 0)));
            }
            JsonObject answer = result(0, "");
            answer.add("Stores", stores);
            return ok(answer);
        });
        route("POST", BASE + "GetAuthToken", (req, m) -> {
            if (!authorized(req)) return error(401, "Unauthorized");
            String email = req.f("Email");
            String merchantId = req.f("MerchantID");
            JsonObject user = null;
            for (JsonObject candidate : list(zipline(), "users")) {
                if (String.valueOf(email).trim().equalsIgnoreCase(s(candidate, "email"))) user = candidate;
            }
            if (!strings(zipline(), "merchants").contains(merchantId)) return ok(result(2, "Unknown merchant " + merchantId));
            if (user == null) return ok(result(101, "We could not find a mobile pay account for " + email + "."));
            if (!String.valueOf(req.f("PIN", "Pin")).equals(s(user, "pin"))) return ok(result(103, "The PIN you entered is incorrect."));
            int number = arr(zipline(), "sessions").size() + 1;
            JsonObject session = o("sessionId", String.valueOf(100000 + number), "token", UUID.randomUUID().toString().replace("-", ""),
                    "email", s(user, "email"), "merchantId", merchantId, "status", "OPEN", "created", now());
            arr(zipline(), "sessions").add(session);
            JsonObject answer = result(0, "");
            answer.addProperty("SessionID", s(session, "sessionId"));
            answer.addProperty("Token", s(session, "token"));
            if ("true".equalsIgnoreCase(req.f("ReturnPseudoCardNumber"))) {
                answer.add("PseudoCardNumber", o("BarCodeFormat", 0,
                        "CardNumber", String.format("7%015d", Long.parseLong(s(session, "sessionId")))));
            }
            return ok(answer);
        });
        route("POST", BASE + "ActivateStorePump", (req, m) -> {
            if (!authorized(req)) return error(401, "Unauthorized");
            JsonObject session = session(null, req.f("Token"));
            if (session == null || !"OPEN".equals(s(session, "status"))) return ok(result(100, "Your session has expired. Please log in again."));
            JsonObject requested = req.json().has("Store") && req.json().get("Store").isJsonObject() ? req.json().getAsJsonObject("Store") : new JsonObject();
            JsonObject store = store(requested);
            if (store == null) return ok(result(230, "This store does not take mobile payments."));
            Double pumpNumber = num(field(requested, "PumpNumber", "Pump", "PumpID", "Position", "PinCode"));
            if (pumpNumber == null || pumpNumber < 1 || pumpNumber > d(store, "pumps", 0)) {
                return ok(result(232, "Pump " + (pumpNumber == null ? "?" : String.valueOf(pumpNumber.intValue()))
                        + " does not exist at " + s(store, "name") + "."));
            }
            int pump = pumpNumber.intValue();
            if (busy(store, pump)) return ok(result(233, "Pump " + pump + " is in use. Please choose another pump."));
            session.addProperty("storeID", s(store, "storeID"));
            session.addProperty("pump", pump);
            session.addProperty("status", "ACTIVATED");
            session.addProperty("activated", now());
            return ok(result(0, ""));
        });
        route("POST", BASE + "CancelCardTransaction", (req, m) -> {
            if (!authorized(req)) return error(401, "Unauthorized");
            JsonObject session = session(req.f("SessionID"), req.f("Token"));
            if (session == null) return ok(result(100, "Your session has expired. Please log in again."));
            if ("COMPLETED".equals(s(session, "status"))) return ok(result(235, "This transaction is already complete."));
            session.addProperty("status", "CANCELLED");
            return ok(result(0, ""));
        });
        route("POST", BASE + "GetTransactionResultsEx", (req, m) -> {
            if (!authorized(req)) return error(401, "Unauthorized");
            JsonArray results = new JsonArray();
            for (JsonObject query : list(req.json(), "Querys")) {
                JsonObject session = session(field(query, "SessionID"), field(query, "Token"));
                if (session == null) continue;
                if ("ACTIVATED".equals(s(session, "status"))) session.addProperty("status", "COMPLETED");
                String status = s(session, "status");
                JsonObject store = find(zipline(), "stores", "storeID", s(session, "storeID"));
                JsonObject fuel = null;
                if ("COMPLETED".equals(status) && store != null) {
                    double amount = d(store, "fillAmount", 30.0);
                    double price = d(store, "fuelPrice", 3.5);
                    fuel = o("Amount", amount, "CurrencyType", "USD", "MerchantID", s(session, "merchantId"),
                            "NpcApprovalCode", "A" + s(session, "sessionId").substring(2), "PosType", (int) d(store, "posType", 2),
                            "StoreCode", s(store, "storeCode"), "StoreDescription", s(store, "name"), "StoreID", (int) d(store, "storeID", 0),
                            "TransactionDate", s(session, "activated"), "TransactionID", "T" + s(session, "sessionId"),
                            "PumpID", s(session, "pump"), "UnitsOfMeasure", "GAL",
                            "SalesItems", a(List.of(o("Description", s(store, "fuelName") == null ? "Regular" : s(store, "fuelName"),
                                    "Amount", amount, "Price", price, "Quantity", Math.round(amount / price * 1000) / 1000.0))));
                }
                results.add(o("FuelTransactionResult", fuel,
                        "TransactionStatus", "COMPLETED".equals(status) ? 1 : "CANCELLED".equals(status) ? 2 : 0));
            }
            JsonObject answer = result(0, "");
            answer.add("TransactionResults", results);
            return ok(answer);
        });
    }

    private static JsonObject zipline() {
        return obj(data, "zipline");
    }

    private static JsonObject result(int errorId, String message) {
        return o("Error", o("ID", errorId, "Message", message));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    static String apiKey() {
        String user = s(zipline(), "apiUser") + ":" + s(zipline(), "apiSecret");
        return Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8));
    }

    static String apiToken() {
        return Base64.getEncoder().encodeToString(("zipline:" + apiKey()).getBytes(StandardCharsets.UTF_8));
    }

    /** No Authorization header, or Basic with the API key or the API token. */
    private static boolean authorized(Req req) {
        String header = req.header("Authorization");
        return header == null || header.isBlank() || header.equals("Basic " + apiKey()) || header.equals("Basic " + apiToken());
    }

    private static JsonObject session(String sessionId, String token) {
        for (JsonObject session : list(zipline(), "sessions")) {
            if (sessionId != null && !sessionId.equals(s(session, "sessionId"))) continue;
            if (token != null && token.equals(s(session, "token"))) return session;
        }
        return null;
    }

    /** The store by StoreID (or StoreNumber/Store), else by StoreCode. */
    private static JsonObject store(JsonObject requested) {
        String storeId = field(requested, "StoreID", "StoreNumber", "Store");
        String storeCode = field(requested, "StoreCode");
        for (JsonObject store : list(zipline(), "stores")) {
            if (storeId != null ? storeId.equals(s(store, "storeID")) : storeCode != null && storeCode.equals(s(store, "storeCode"))) return store;
        }
        return null;
    }

    private static boolean busy(JsonObject store, int pump) {
        for (String busyPump : strings(store, "busyPumps")) {
            if (busyPump.equals(String.valueOf(pump))) return true;
        }
        for (JsonObject session : list(zipline(), "sessions")) {
            if ("ACTIVATED".equals(s(session, "status")) && s(store, "storeID").equals(s(session, "storeID"))
                    && pump == (int) d(session, "pump", -1)) return true;
        }
        return false;
    }

    private static JsonObject find(JsonObject parent, String collection, String key, String value) {
        for (JsonObject item : list(parent, collection)) {
            if (value != null && value.equals(s(item, key))) return item;
        }
        return null;
    }
}
