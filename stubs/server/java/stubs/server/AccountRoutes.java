/*
 * Replacement of the rewards backend's account side for local runs and tests: consumers (sign-up, login
 * with HTTP Basic e-mail/password, profile read and update, password change and recovery, notification
 * settings, logout), ConsumerService details/update, app launch and dashboard information, in-app
 * notifications (list, delete), push-token registration, feedback, cards (list, add, delete, the card
 * sign-up page), the Zipline token hand-out, the code-redeem service and the remote config (v2/configs).
 * Every answer is computed from the request and the data ("consumers", "cardTypes", "codes", "config",
 * "app", "notifications"...), which the calls update.
 */
package stubs.server;

import static stubs.server.LocalServers.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Map;
import java.util.UUID;

/**
 * Registers handlers that each take a request and the path's regex match, then read or change the
 * shared data of LocalServers in place. Paths that carry a consumer guid go through owner, which
 * needs the Basic-auth consumer to own that guid, and denied turns a miss into 401 or 403. The
 * .svc endpoints use caller instead, and those that need a user report its absence inside a 200
 * reply. New loginId and consumerId values are one past the largest stored, and the deal and
 * reward counts come from PlaceDealRoutes and RewardRoutes.
 */
final class AccountRoutes {
    private static final String[] PROFILE = {"firstName", "lastName", "cellNumber", "phone", "birthDate", "sex",
            "addressLine1", "addressLine2", "city", "state", "postalCode", "country"};

    private AccountRoutes() {
    }

    static void register() {
        route("GET", "consumers", (req, m) -> {
            JsonObject consumer = basicUser(req);
            return consumer == null ? error(401, "Invalid e-mail or password") : ok(consumer(consumer));
        });
        route("POST", "consumers", (req, m) -> signUp(req));
        route("PUT", "consumers/([^/]+)", (req, m) -> {
            JsonObject consumer = owner(req, m.group(1));
            if (consumer == null) return denied(req);
            String newEmail = req.f("newEmail", "email");
            if (newEmail != null && !newEmail.equalsIgnoreCase(s(consumer, "email"))) {
                if (find("consumers", "email", newEmail) != null) return error(409, "An account with this e-mail address already exists");
                consumer.addProperty("email", newEmail);
            }
            copyProfile(req.json(), consumer);
            return ok(consumer(consumer));
        });
        route("PUT", "consumers/([^/]+)/password", (req, m) -> {
            JsonObject consumer = owner(req, m.group(1));
            if (consumer == null) return denied(req);
            String current = req.f("currentPassword");
            String password = req.f("newPassword");
            if (!String.valueOf(current).equals(s(consumer, "password"))) return error(400, "The current password is incorrect");
            if (password == null || password.length() < 6) return error(400, "The new password must have at least 6 characters");
            if (!password.equals(req.f("newPasswordConfirmation"))) return error(400, "The new passwords do not match");
            consumer.addProperty("password", password);
            return text(200, "");
        });
        route("POST", "common/RecoverPassword", (req, m) -> {
            JsonObject consumer = find("consumers", "email", req.f("email"));
            if (consumer == null) return error(404, "No account was found for this e-mail address");
            consumer.addProperty("passwordResets", d(consumer, "passwordResets", 0) + 1);
            return ok(o("message", "We sent instructions to reset your password to " + s(consumer, "email") + "."));
        });
        route("GET", "consumers/([^/]+)/notificationsettings", (req, m) -> {
            JsonObject consumer = owner(req, m.group(1));
            return consumer == null ? denied(req) : ok(alertSettings(consumer));
        });
        route("PUT", "consumers/([^/]+)/notificationsettings", (req, m) -> {
            JsonObject consumer = owner(req, m.group(1));
            if (consumer == null) return denied(req);
            if (req.jsonElement().isJsonArray()) consumer.add("alertSettings", normalizedAlerts(req.jsonElement().getAsJsonArray()));
            return text(200, "");
        });
        route("POST", "ConsumerService\\.svc/ConsumerDetails", (req, m) -> {
            JsonObject consumer = caller(req);
            return ok(consumer == null ? o("ErrorCode", "1", "ErrorMessage", "Please sign in to see your profile.") : consumerDetails(consumer));
        });
        route("POST", "ConsumerService\\.svc/ConsumerUpdate", (req, m) -> {
            JsonObject consumer = caller(req);
            if (consumer == null) return ok(o("Success", "false", "Message", "Please sign in to update your profile."));
            JsonObject body = req.json();
            for (String key : PROFILE) {
                String value = field(body, key);
                if (value != null) consumer.addProperty(key, value);
            }
            if (body.has("LoyaltyRFId")) consumer.addProperty("loyaltyRfId", s(body, "LoyaltyRFId") == null ? "" : s(body, "LoyaltyRFId"));
            return ok(o("Success", "true", "Message", "Your profile has been updated."));
        });
        route("POST", "ComponentsService\\.svc/AppLogOut", (req, m) -> {
            JsonObject consumer = caller(req);
            String token = req.f("DeviceToken", "pushNotificationToken");
            JsonArray tokens = arr(data, "pushTokens");
            for (int i = tokens.size() - 1; i >= 0; i--) {
                JsonObject saved = tokens.get(i).getAsJsonObject();
                if (token != null && token.equals(s(saved, "token"))) tokens.remove(i);
            }
            if (consumer == null) return ok(o("Success", false, "Message", "No user is signed in."));
            consumer.addProperty("logouts", d(consumer, "logouts", 0) + 1);
            return ok(o("Success", true, "Message", s(consumer, "firstName") + " has been signed out."));
        });
        route("POST", "ComponentsService\\.svc/SendNotificationToken", (req, m) -> {
            String token = req.f("DeviceToken");
            if (token == null) return ok(o("Success", false, "Message", "DeviceToken is required"));
            JsonObject consumer = caller(req);
            String loginId = consumer == null ? null : s(consumer, "loginId");
            for (JsonObject saved : list(data, "pushTokens")) {
                if (token.equals(s(saved, "token")) && String.valueOf(loginId).equals(String.valueOf(s(saved, "loginId")))) {
                    return ok(o("Success", false, "Message", "Token already exists!"));
                }
            }
            arr(data, "pushTokens").add(o("token", token, "loginId", loginId, "deviceId", req.f("DeviceId")));
            return ok(o("Success", true, "Message", "Token saved"));
        });
        route("POST", "ComponentsService\\.svc/SendConsumerFeedback", (req, m) -> {
            JsonArray answers = null;
            for (Map.Entry<String, JsonElement> entry : req.json().entrySet()) {
                if (entry.getValue().isJsonArray()) answers = entry.getValue().getAsJsonArray();
            }
            if (answers == null || answers.size() == 0) return ok(o("Success", false, "ErrorMessage", "Please tell us what your feedback is about."));
            JsonObject consumer = caller(req);
            JsonObject feedback = req.json().deepCopy();
            if (consumer != null) feedback.addProperty("consumerLoginId", s(consumer, "loginId"));
            arr(data, "feedback").add(feedback);
            return ok(o("Success", true, "Message", "Thank you for your feedback" + (consumer == null ? "!" : ", " + s(consumer, "firstName") + "!")));
        });
        route("GET", "Consumers/([^/]+)/cards", (req, m) -> {
            JsonObject consumer = owner(req, m.group(1));
            return consumer == null ? denied(req) : ok(cards(consumer, req.param("cardType")));
        });
        route("POST", "Consumers/([^/]+)/cards", (req, m) -> addCard(req, m.group(1)));
        route("DELETE", "Consumers/([^/]+)/cards/([^/]+)", (req, m) -> {
            JsonObject consumer = owner(req, m.group(1));
            if (consumer == null) return denied(req);
            JsonArray cards = arr(consumer, "cards");
            String cardType = req.param("cardType");
            for (int i = 0; i < cards.size(); i++) {
                JsonObject card = cards.get(i).getAsJsonObject();
                if (m.group(2).equalsIgnoreCase(s(card, "number")) && (cardType == null || cardType.equalsIgnoreCase(s(card, "cardType")))) {
                    cards.remove(i);
                    return text(200, "");
                }
            }
            return error(404, "This card is not linked to your account");
        });
        route("POST", "cards/signup", (req, m) -> {
            JsonObject form = o();
            for (String pair : req.body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.addProperty(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
            arr(data, "cardSignups").add(form);
            return html("<html><body><h1>Thank you, " + s(form, "FirstName") + "</h1><p>Card " + s(form, "CardNumber")
                    + " is registered.</p></body></html>");
        });
        route("GET", "zipline/tokens", (req, m) -> {
            if (basicUser(req) == null) return error(401, "Invalid e-mail or password");
            return ok(o("retailerToken", s(obj(data, "zipline"), "retailerToken"), "apiToken", ZiplineRoutes.apiToken()));
        });
        route("POST", "codes/v1/redeem/([^/]+)/([^/]+)", (req, m) -> redeem(req, m.group(1), m.group(2)));
        route("GET", "v2/configs", (req, m) -> {
            if (!String.valueOf(req.param("retailerId")).equals(s(data, "retailerId"))) return error(404, "Unknown retailer");
            JsonObject config = obj(data, "config").deepCopy();
            String version = req.param("version");
            // a feature with a "minVersion" above the app's version is sent disabled
            for (String key : config.keySet()) {
                JsonElement feature = config.get(key);
                if (feature.isJsonObject() && s(feature.getAsJsonObject(), "minVersion") != null && version != null
                        && compareVersions(version, s(feature.getAsJsonObject(), "minVersion")) < 0) {
                    feature.getAsJsonObject().addProperty("enabled", false);
                }
            }
            return ok(config);
        });
        route("POST", "ComponentsService\\.svc/AppLaunch", (req, m) -> {
            JsonObject consumer = caller(req);
            JsonObject app = obj(data, "app");
            arr(data, "launches").add(o("deviceId", req.f("DeviceId"), "loginId", consumer == null ? null : s(consumer, "loginId"),
                    "version", req.f("AppVersion")));
            boolean quit = mustQuit(req);
            JsonArray counts = new JsonArray();
            counts.add(o("Key", "Deals", "Text", "Deals", "Count", String.valueOf(PlaceDealRoutes.listedDeals().size()), "DisplayType", "Count"));
            counts.add(o("Key", "Places", "Text", "Places", "Count", String.valueOf(arr(data, "places").size()), "DisplayType", "Count"));
            counts.add(o("Key", "Rewards", "Text", "Rewards", "Count", String.valueOf(RewardRoutes.earnedCount(consumer)), "DisplayType", "Count"));
            return ok(o("GenSidebarImg", s(app, "sidebarImage"), "GenWelcomeImg", s(app, "welcomeImage"), "GenDashboardImg", s(app, "dashboardImage"),
                    "CountInfo", counts,
                    "InAppNotification", notifications(consumer, num(req.f("Latitude")), num(req.f("Longitude"))),
                    "MarketVersion", s(app, "marketVersion"),
                    "MessageToUser", quit ? s(app, "messageToUser") : null, "QuitApp", quit, "ShowMessage", quit,
                    "Environment", s(app, "environment"), "IsPushNotificationOn", pushOn(consumer)));
        });
        route("POST", "ComponentsService\\.svc/GetDashBoardInformation", (req, m) -> {
            JsonObject consumer = caller(req);
            if (!s(data, "retailerId").equals(req.f("AppRetailerId"))) return ok(o("ErrorCode", "404", "ErrorMessage", "Unknown retailer"));
            JsonObject app = obj(data, "app");
            boolean quit = mustQuit(req);
            JsonArray counts = new JsonArray();
            counts.add(o("Key", "DS_EarnedRewardCount", "Text", "Rewards", "Count", String.valueOf(RewardRoutes.earnedCount(consumer))));
            counts.add(o("Key", "DS_DealCount", "Text", "Deals", "Count", String.valueOf(PlaceDealRoutes.listedDeals().size())));
            if (consumer != null) counts.add(o("Key", "DS_User", "Text", s(consumer, "firstName"), "Count", "1"));
            return ok(o("IsMailingAddressRequired", consumer != null && s(consumer, "addressLine1") == null,
                    "ActiveProgramCount", arr(data, "programs").size(), "DashBoardCounts", counts,
                    "MessageToUser", quit ? s(app, "messageToUser") : null, "QuitApp", quit, "ShowMessage", quit,
                    "Environment", s(app, "environment"), "IsPushNotificationOn", pushOn(consumer)));
        });
        route("POST", "ComponentsService\\.svc/GetDashBoardNotifications", (req, m) ->
                ok(o("InAppNotification", notifications(caller(req), num(req.f("Latitude")), num(req.f("Longitude"))))));
        route("POST", "ComponentsService\\.svc/DeleteNotification", (req, m) -> {
            JsonObject consumer = caller(req);
            String id = req.f("InAppNotificationId");
            if (consumer == null) return ok(o("Success", "false", "ErrorMessage", "Please sign in."));
            if (byId("notifications", id) == null) return ok(o("Success", "false", "ErrorMessage", "This notification no longer exists."));
            if (!contains(arr(consumer, "deletedNotifications"), id)) arr(consumer, "deletedNotifications").add(id);
            return ok(o("Success", "true", "Message", "Notification deleted"));
        });
    }

    private static Res signUp(Req req) {
        JsonObject body = req.json();
        String[] credentials = basic(req.header("Authorization"));
        String email = req.f("email", "userName");
        if (email == null && credentials != null) email = credentials[0];
        String password = req.f("password");
        if (password == null && credentials != null) password = credentials[1];
        if (email == null || !email.contains("@")) return error(400, "Please enter a valid e-mail address");
        if (password == null || password.length() < 6) return error(400, "The password must have at least 6 characters");
        if (find("consumers", "email", email) != null) return error(409, "An account with this e-mail address already exists");
        int loginId = 1000;
        int consumerId = 2000;
        for (JsonObject consumer : list(data, "consumers")) {
            loginId = Math.max(loginId, (int) d(consumer, "loginId", 0));
            consumerId = Math.max(consumerId, (int) d(consumer, "consumerId", 0));
        }
        JsonObject consumer = o("loginId", loginId + 1, "consumerId", consumerId + 1, "guid", UUID.randomUUID().toString(),
                "email", email, "password", password);
        copyProfile(body, consumer);
        arr(data, "consumers").add(consumer);
        return ok(consumer(consumer));
    }

    private static void copyProfile(JsonObject from, JsonObject consumer) {
        for (String key : PROFILE) {
            if (from.has(key) && s(from, key) != null) consumer.addProperty(key, s(from, key));
        }
        if (from.has("restrictionSettings") && from.get("restrictionSettings").isJsonArray()) {
            consumer.add("restrictionSettings", from.get("restrictionSettings").deepCopy());
        }
        if (from.has("alertSettings") && from.get("alertSettings").isJsonArray()) {
            consumer.add("alertSettings", normalizedAlerts(from.getAsJsonArray("alertSettings")));
        }
    }

    private static JsonArray normalizedAlerts(JsonArray alerts) {
        JsonArray normalized = new JsonArray();
        for (JsonElement alert : alerts) {
            if (!alert.isJsonObject()) continue;
            JsonObject setting = alert.getAsJsonObject();
            normalized.add(o("description", field(setting, "description"), "status", "true".equalsIgnoreCase(field(setting, "status")),
                    "title", field(setting, "title", "alertType")));
        }
        return normalized;
    }

    /** The consumer's alert settings, all three off until first set. */
    private static JsonArray alertSettings(JsonObject consumer) {
        if (!consumer.has("alertSettings")) {
            JsonArray settings = new JsonArray();
            for (String title : new String[]{"Email", "Notifications", "Text Message"}) settings.add(o("status", false, "title", title));
            consumer.add("alertSettings", settings);
        }
        return consumer.getAsJsonArray("alertSettings");
    }

    static JsonObject consumer(JsonObject consumer) {
        Double retailerId = num(s(data, "retailerId"));
        JsonObject json = o("id", consumer.get("consumerId"), "loginId", consumer.get("loginId"), "consumerId", consumer.get("consumerId"),
                "guid", s(consumer, "guid"), "email", s(consumer, "email"),
                "appRetailerId", retailerId == null ? null : (int) retailerId.doubleValue(),
                "loyaltyRfId", s(consumer, "loyaltyRfId"), "isLoyaltyConsumer", s(consumer, "loyaltyRfId") != null,
                "statusTypeId", 1,
                "restrictionSettings", consumer.has("restrictionSettings") ? consumer.get("restrictionSettings") : new JsonArray(),
                "alertSettings", alertSettings(consumer));
        int filled = 0;
        for (String key : PROFILE) {
            if (s(consumer, key) == null) continue;
            json.addProperty(key, s(consumer, key));
            filled++;
        }
        json.addProperty("profileCompletedPercentage", Math.round(100.0 * filled / PROFILE.length));
        return json;
    }

    private static JsonObject consumerDetails(JsonObject consumer) {
        return o("FirstName", s(consumer, "firstName"), "LastName", s(consumer, "lastName"), "EmailId", s(consumer, "email"),
                "AddressLine1", s(consumer, "addressLine1"), "AddressLine2", s(consumer, "addressLine2"), "City", s(consumer, "city"),
                "State", s(consumer, "state"), "PostalCode", s(consumer, "postalCode"), "Country", s(consumer, "country"),
                "CellNumber", s(consumer, "cellNumber"), "Phone", s(consumer, "phone"), "BirthDate", s(consumer, "birthDate"),
                "Sex", s(consumer, "sex"), "LoyaltyRFId", s(consumer, "loyaltyRfId"), "Guid", s(consumer, "guid"));
    }

    /** The Basic-auth consumer when the path's guid is theirs. */
    private static JsonObject owner(Req req, String guid) {
        JsonObject consumer = basicUser(req);
        return consumer != null && guid.equalsIgnoreCase(s(consumer, "guid")) ? consumer : null;
    }

    private static Res denied(Req req) {
        return basicUser(req) == null ? error(401, "Invalid e-mail or password") : error(403, "This account does not belong to you");
    }

    private static boolean pushOn(JsonObject consumer) {
        if (consumer == null) return false;
        for (JsonObject setting : list(consumer, "alertSettings")) {
            if ("Notifications".equals(s(setting, "title"))) return bool(setting, "status");
        }
        return false;
    }

    private static boolean mustQuit(Req req) {
        JsonObject app = obj(data, "app");
        String version = req.f("AppVersion");
        return bool(app, "quitApp") || version != null && s(app, "minVersion") != null && compareVersions(version, s(app, "minVersion")) < 0;
    }

    static int compareVersions(String left, String right) {
        String[] a = left.split("\\.");
        String[] b = right.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? parseInt(a[i]) : 0;
            int y = i < b.length ? parseInt(b[i]) : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }

    private static int parseInt(String part) {
        try {
            return Integer.parseInt(part.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The consumer's in-app notifications: those for everyone or for their loginId, not deleted, and for
     * a place only when the given location is within the notification's radiusMiles of it.
     */
    static JsonArray notifications(JsonObject consumer, Double lat, Double lng) {
        JsonArray result = new JsonArray();
        if (consumer == null) return result;
        for (JsonObject n : list(data, "notifications")) {
            String loginId = s(n, "loginId");
            if (loginId != null && !loginId.equals(s(consumer, "loginId"))) continue;
            if (contains(arr(consumer, "deletedNotifications"), s(n, "id"))) continue;
            JsonObject place = byId("places", s(n, "placeId"));
            if (place != null) {
                Double distance = milesTo(place, lat, lng);
                if (distance == null || distance > d(n, "radiusMiles", 1.0)) continue;
            }
            result.add(o("InAppNotificationId", s(n, "id"), "NotificationType", s(n, "type"), "Action", s(n, "action"),
                    "EntityId", s(n, "entityId"), "HeaderText", s(n, "header"), "InfoText", s(n, "text"),
                    "RewardInfoId", s(n, "rewardInfoId"), "Service", s(n, "service"), "ColorCode", s(n, "color"),
                    "ImageIconUrl", s(n, "iconUrl"), "Count", s(n, "count")));
        }
        return result;
    }

    /** One entry per card type (or the asked one) with the consumer's card of that type; MOBILE_ID is computed. */
    private static JsonArray cards(JsonObject consumer, String onlyType) {
        JsonArray result = new JsonArray();
        for (JsonObject cardType : list(data, "cardTypes")) {
            String type = s(cardType, "type");
            if (onlyType != null && !onlyType.equalsIgnoreCase(type)) continue;
            JsonObject card = null;
            for (JsonObject linked : list(consumer, "cards")) {
                if (type.equalsIgnoreCase(s(linked, "cardType"))) card = linked;
            }
            if ("MOBILE_ID".equalsIgnoreCase(type)) {
                long consumerId = (long) d(consumer, "consumerId", 0);
                String number = s(consumer, "mobileId") != null ? s(consumer, "mobileId") : String.format("6%011d", consumerId);
                card = o("cardId", 900000L + consumerId, "cardType", type, "number", number, "status", "ACTIVE");
            }
            result.add(cardJson(cardType, card));
        }
        return result;
    }

    private static JsonObject cardJson(JsonObject cardType, JsonObject card) {
        String status = card == null ? "NONE" : s(card, "status");
        String number = card == null ? null : s(card, "number");
        JsonObject link = cardType.has("link") ? cardType.getAsJsonObject("link") : null;
        return o("cardId", card == null ? null : card.get("cardId"), "cardType", s(cardType, "type"),
                "mediaUrl", s(cardType, "mediaUrl"), "description", s(cardType, "description"), "link", link,
                "number", number == null ? null : number.replaceAll("(.{4})(?!$)", "$1 "), "rawNumber", number,
                "barcode", number == null ? null : o("description", s(cardType, "description"),
                        "type", s(cardType, "barcodeType") == null ? "CODE-128" : s(cardType, "barcodeType"),
                        "value", number, "humanReadableValue", number),
                "status", o("type", status, "text", statusText(status), "url", s(cardType, "statusUrl")),
                "signupUrl", bool(cardType, "signup") ? System.getProperty("rewards.server") + "/cards/signup" : null);
    }

    private static String statusText(String status) {
        switch (status) {
            case "ACTIVE": return "This card is linked";
            case "PENDING": return "We are checking this card";
            case "FAILED": return "This card could not be linked";
            default: return "Link your card";
        }
    }

    /** Links a card: one per type; a type with sign-up stays PENDING until the sign-up page got its number. */
    private static Res addCard(Req req, String guid) {
        JsonObject consumer = owner(req, guid);
        if (consumer == null) return denied(req);
        String number = req.f("cardNumber");
        String typeName = req.f("cardType");
        if (number == null || !number.matches("[A-Za-z0-9]+")) return error(400, "Invalid card number");
        JsonObject cardType = typeName == null ? list(data, "cardTypes").stream().findFirst().orElse(null) : find("cardTypes", "type", typeName);
        if (cardType == null) return error(400, "Unknown card type " + typeName);
        for (JsonObject other : list(data, "consumers")) {
            for (JsonObject card : list(other, "cards")) {
                if (number.equalsIgnoreCase(s(card, "number")) && other != consumer) return error(409, "This card is linked to another account");
            }
        }
        String status = "ACTIVE";
        if (bool(cardType, "signup")) {
            status = "PENDING";
            for (JsonObject signup : list(data, "cardSignups")) {
                if (number.equalsIgnoreCase(s(signup, "CardNumber"))) status = "ACTIVE";
            }
        }
        JsonArray cards = arr(consumer, "cards");
        for (int i = cards.size() - 1; i >= 0; i--) {
            if (s(cardType, "type").equalsIgnoreCase(s(cards.get(i).getAsJsonObject(), "cardType"))) cards.remove(i);
        }
        long cardId = 1;
        for (JsonObject any : list(data, "consumers")) {
            for (JsonObject card : list(any, "cards")) cardId = Math.max(cardId, (long) d(card, "cardId", 0) + 1);
        }
        JsonObject card = o("cardId", cardId, "cardType", s(cardType, "type"), "number", number.toUpperCase(), "status", status);
        cards.add(card);
        return ok(cardJson(cardType, card));
    }

    /** Redeems a code of the data's "codes" once per consumer, adding its points to its programme. */
    private static Res redeem(Req req, String retailerId, String guid) {
        JsonObject consumer = find("consumers", "guid", guid);
        if (consumer == null) return error(403, "Unknown user");
        String value = req.param("codeValue");
        JsonObject code = find("codes", "code", value == null ? null : value.trim());
        if (code == null || s(code, "retailerId") != null && !retailerId.equals(s(code, "retailerId"))) return error(404, "This code is not valid");
        if (contains(arr(consumer, "redeemedCodes"), s(code, "code"))) return error(409, "You have already redeemed this code");
        arr(consumer, "redeemedCodes").add(s(code, "code"));
        String program = s(code, "programRetailerId");
        int points = (int) d(code, "points", 0);
        JsonArray earned = a(RewardRoutes.addPoints(consumer, program, points));
        return ok(o("code", s(code, "code"), "points", points, "balance", (int) d(obj(consumer, "points"), program, 0),
                "earnedRewards", earned));
    }
}
