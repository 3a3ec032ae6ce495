/*
 * Replacement of the rewards backend's rewards side for local runs and tests: reward summary per
 * programme, my rewards, rewards by type and by place, reward details and legal details, catalog rewards
 * (api2: rewards/{id}) and the claims of rewards and catalog items (loyalty reward, in-store barcode
 * within the store radius, external fulfilment). Points live per consumer and programme; a reward with
 * "earnAt" is earned each time the points reach it.
 */
package stubs.server;

import static stubs.server.LocalServers.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class RewardRoutes {
    static final String CATALOG = "BTE Catalog Reward";

    private RewardRoutes() {
    }

    static void register() {
        route("POST", "RewardsService\\.svc/GetRewardSummary", (req, m) -> {
            JsonObject consumer = caller(req);
            JsonArray summary = new JsonArray();
            int total = 0;
            for (JsonObject program : list(data, "programs")) {
                String programId = s(program, "id");
                int earnedCount = earned(consumer, programId).size();
                total += earnedCount;
                JsonArray info = new JsonArray();
                info.add(o("InfoId", "1", "Text", "Earned rewards", "Count", earnedCount));
                info.add(o("InfoId", "0", "Text", "Points", "Count", consumer == null ? 0 : (int) d(obj(consumer, "points"), programId, 0)));
                summary.add(o("RetailerId", programId, "RetailerName", s(program, "name"), "TagImageURL", s(program, "tagImageUrl"),
                        "LoyaltyRFID", consumer == null ? null : s(consumer, "loyaltyRfId"), "EarnedRewardCount", earnedCount,
                        "Info", info, "Parsed", true));
            }
            return ok(o("RewardSummary", summary, "IsLoyaltyProgramPresent", summary.size() > 0,
                    "IsLoyaltyIDAdded", consumer != null && s(consumer, "loyaltyRfId") != null,
                    "DefaultTags", o("TotalRewardCount", total)));
        });
        route("POST", "RewardsService\\.svc/GetRewards", (req, m) -> {
            JsonObject consumer = caller(req);
            if (consumer == null) return ok(o("ErrorCode", "401", "ErrorMessage", "Please sign in to see your rewards."));
            return ok(o("RewardItems", myRewards(consumer, req.f("ProgramRetailerId"))));
        });
        route("POST", "RewardsService\\.svc/GetTypeWiseRewardList", (req, m) -> {
            String programId = req.f("AppRetailerId");
            return ok(byType(req, reward -> programId == null || programId.equals(s(reward, "programRetailerId"))));
        });
        route("POST", "RewardsService\\.svc/GetRewardListByPlaceId", (req, m) -> {
            String placeId = req.f("PlaceId");
            return ok(byType(req, reward -> strings(reward, "placeIds").contains(placeId)));
        });
        route("POST", "RewardsService\\.svc/GetRewardDetails", (req, m) -> {
            JsonObject reward = byId("rewards", req.f("RewardId"));
            if (reward == null) return ok(o("ErrorCode", "404", "ErrorMessage", "This reward is no longer available."));
            JsonObject consumer = caller(req);
            JsonObject entry = earnedEntry(consumer, req.f("RewardEarnedId"));
            if (entry == null && consumer != null) entry = lastEarned(consumer, reward);
            return ok(reward(reward, consumer, entry, PlaceDealRoutes.loc(req)));
        });
        route("GET", "rewards/([^/]+)", (req, m) -> {
            JsonObject reward = byId("rewards", m.group(1));
            if (reward == null) return error(404, "This reward is no longer available");
            return ok(catalog(reward, caller(req), num(req.param("latitude")), num(req.param("longitude"))));
        });
        route("GET", "rewards/([^/]+)/details", (req, m) -> {
            JsonObject reward = byId("rewards", m.group(1));
            if (reward == null) return error(404, "This reward is no longer available");
            return ok(o("id", num(s(reward, "id")), "moreInfo", s(reward, "moreInfo"), "finePrint", s(reward, "finePrint")));
        });
        route("POST", "rewards/([^/]+)/claims", (req, m) -> {
            JsonObject consumer = claimant(req);
            if (consumer == null) return error(401, "Please sign in to claim this reward");
            JsonObject reward = byId("rewards", m.group(1));
            if (reward == null) return error(404, "This reward is no longer available");
            JsonObject entry = earnedEntry(consumer, req.f("rewardEarnedId"));
            if (entry == null) entry = lastEarned(consumer, reward);
            if (entry == null || !s(reward, "id").equals(s(entry, "rewardId"))) return error(400, "You have not earned this reward yet");
            if ("claimed".equals(s(entry, "status"))) return error(409, "You already claimed this reward");
            entry.addProperty("status", "claimed");
            return ok(PlaceDealRoutes.claim(s(reward, "title"), s(reward, "offer"), s(reward, "imageUrl"), reward.getAsJsonObject("barcode"),
                    d(reward, "claimTimeMinutes", 5), s(reward, "finePrint"), s(reward, "moreInfo"),
                    PlaceDealRoutes.nearest(strings(reward, "placeIds"), PlaceDealRoutes.loc(req))));
        });
        route("POST", "rewards/([^/]+)/items/([^/]+)/claims", (req, m) -> claimItem(req, m.group(1), m.group(2)));
    }

    /** Adds points to the consumer's programme and earns every "earnAt" reward they reach; returns the new earned entries. */
    static List<JsonObject> addPoints(JsonObject consumer, String programId, int points) {
        List<JsonObject> earned = new ArrayList<>();
        if (programId == null || points == 0) return earned;
        JsonObject balances = obj(consumer, "points");
        double balance = d(balances, programId, 0) + points;
        for (JsonObject reward : list(data, "rewards")) {
            double earnAt = d(reward, "earnAt", 0);
            if (earnAt <= 0 || !programId.equals(s(reward, "programRetailerId"))) continue;
            while (balance >= earnAt) {
                balance -= earnAt;
                earned.add(earn(consumer, s(reward, "id")));
            }
        }
        balances.addProperty(programId, balance);
        return earned;
    }

    static JsonObject earn(JsonObject consumer, String rewardId) {
        int number = 1;
        for (JsonObject any : list(data, "consumers")) number += arr(any, "earnedRewards").size();
        JsonObject entry = o("earnedId", "E" + s(consumer, "loginId") + "-" + number, "rewardId", rewardId, "status", "earned",
                "expires", LocalDate.now().plusDays(30).toString());
        arr(consumer, "earnedRewards").add(entry);
        return entry;
    }

    /** The consumer's earned, not yet claimed rewards (of one programme when given). */
    static List<JsonObject> earned(JsonObject consumer, String programId) {
        List<JsonObject> result = new ArrayList<>();
        if (consumer == null) return result;
        for (JsonObject entry : list(consumer, "earnedRewards")) {
            JsonObject reward = byId("rewards", s(entry, "rewardId"));
            if ("claimed".equals(s(entry, "status")) || reward == null) continue;
            if (programId != null && !programId.equals(s(reward, "programRetailerId"))) continue;
            result.add(entry);
        }
        return result;
    }

    static int earnedCount(JsonObject consumer) {
        return earned(consumer, null).size();
    }

    /** The last unclaimed earned entry of this reward. */
    private static JsonObject lastEarned(JsonObject consumer, JsonObject reward) {
        JsonObject found = null;
        for (JsonObject entry : earned(consumer, null)) {
            if (s(reward, "id").equals(s(entry, "rewardId"))) found = entry;
        }
        return found;
    }

    private static JsonObject earnedEntry(JsonObject consumer, String earnedId) {
        if (consumer == null || earnedId == null) return null;
        for (JsonObject entry : list(consumer, "earnedRewards")) {
            if (earnedId.equals(s(entry, "earnedId"))) return entry;
        }
        return null;
    }

    /** Basic auth when an Authorization header is sent, else any other way of naming the caller. */
    private static JsonObject claimant(Req req) {
        if (req.header("Authorization") != null && !req.header("Authorization").isBlank()) return basicUser(req);
        return caller(req);
    }

    /** Earned and claimed rewards first, then the rewards still to earn (loyalty) and the catalog rewards. */
    private static JsonArray myRewards(JsonObject consumer, String programId) {
        JsonArray items = new JsonArray();
        for (JsonObject entry : list(consumer, "earnedRewards")) {
            JsonObject reward = byId("rewards", s(entry, "rewardId"));
            if (reward == null || programId != null && !programId.equals(s(reward, "programRetailerId"))) continue;
            boolean claimed = "claimed".equals(s(entry, "status"));
            items.add(item(reward, consumer, entry.get("earnedId").getAsString(), claimed ? "2" : "1",
                    claimed ? "Claimed" : "Earned! Expires " + s(entry, "expires")));
        }
        for (JsonObject reward : list(data, "rewards")) {
            if (programId != null && !programId.equals(s(reward, "programRetailerId"))) continue;
            double points = d(obj(consumer, "points"), s(reward, "programRetailerId"), 0);
            if (d(reward, "earnAt", 0) > 0) {
                items.add(item(reward, consumer, null, "0", (int) (d(reward, "earnAt", 0) - points) + " more points to earn this reward"));
            } else if (CATALOG.equals(s(reward, "typeName"))) {
                items.add(item(reward, consumer, null, "0", "You have " + (int) points + " points"));
            }
        }
        return items;
    }

    private static JsonObject item(JsonObject reward, JsonObject consumer, String earnedId, String status, String message) {
        return o("EarnedRewardId", earnedId, "RewardId", s(reward, "id"), "RewardOffer", s(reward, "offer"), "RewardTitle", s(reward, "title"),
                "RewardTypeId", s(reward, "typeId"), "RewardTypeName", s(reward, "typeName"), "RewardImage", s(reward, "imageUrl"),
                "EarnStatus", status, "EarnStatusMessage", message, "LoyaltyConsumerId", s(consumer, "consumerId"),
                "Service", CATALOG.equals(s(reward, "typeName")) ? "api2" : null);
    }

    /** The rewards passing the filter, grouped by type. */
    private static JsonObject byType(Req req, Predicate<JsonObject> filter) {
        JsonObject consumer = caller(req);
        double[] here = PlaceDealRoutes.loc(req);
        Map<String, JsonObject> types = new LinkedHashMap<>();
        for (JsonObject reward : list(data, "rewards")) {
            if (!filter.test(reward)) continue;
            JsonObject type = types.computeIfAbsent(s(reward, "typeId"), typeId ->
                    o("RewardTypeId", typeId, "TypeName", s(reward, "typeName"), "RewardList", o("Reward", new JsonArray())));
            JsonObject entry = null;
            for (JsonObject earned : earned(consumer, null)) {
                if (s(reward, "id").equals(s(earned, "rewardId"))) entry = earned;
            }
            type.getAsJsonObject("RewardList").getAsJsonArray("Reward").add(reward(reward, consumer, entry, here));
        }
        JsonObject answer = o("RewardType", a(types.values()));
        if (types.isEmpty()) answer.addProperty("ErrorMessage", "There are no rewards here yet.");
        return answer;
    }

    private static JsonObject reward(JsonObject reward, JsonObject consumer, JsonObject entry, double[] here) {
        JsonObject place = PlaceDealRoutes.nearest(strings(reward, "placeIds"), here);
        boolean claimed = entry != null && "claimed".equals(s(entry, "status"));
        JsonObject program = byId("programs", s(reward, "programRetailerId"));
        boolean catalog = CATALOG.equals(s(reward, "typeName"));
        JsonArray categories = new JsonArray();
        if (!strings(reward, "placeIds").isEmpty()) categories.add(o("Name", "Where to use", "Information", "GetPlacesByRewardId", "GroupId", "99999900"));
        categories.add(o("Name", "Feedback", "Information", "SubmitFeedback", "GroupId", "99999901"));
        return o("RewardId", s(reward, "id"), "RewardTitle", s(reward, "title"), "RewardOffer", s(reward, "offer"),
                "RewardImageURL", PlaceDealRoutes.mediaUrl(s(reward, "imageUrl")), "RewardType", s(reward, "typeName"),
                "RewardSubType", catalog ? CATALOG : s(reward, "subType"), "RewardTypeMessage", s(reward, "typeName"),
                "FinePrint", s(reward, "finePrint"), "MoreInfo", s(reward, "moreInfo"), "RetailValue", s(reward, "retailValue"),
                "RewardValue", s(reward, "retailValue"), "DealValue", s(reward, "offer"),
                "RewardProgramTagLine", s(program, "name"), "RewardTagImageURL", s(program, "tagImageUrl"),
                "IsClaimable", entry != null && !claimed, "VariableButtonText", s(reward, "buttonText"), "RewardEarnedId", entry == null ? null : s(entry, "earnedId"),
                "InfoId", entry == null ? "0" : claimed ? "2" : "1",
                "RewardStatus", entry == null ? "Available" : claimed ? "Claimed" : "Earned",
                "RewardStausMessage", entry == null ? null : claimed ? "You claimed this reward." : "Earned! Expires " + s(entry, "expires"),
                "RewardExpiryDate", entry == null ? null : s(entry, "expires"), "IsPrinted", claimed, "PushToPrint", false,
                "IsDiscountable", false, "IsLoyaltyReward", d(reward, "earnAt", 0) > 0, "isGroup", false,
                "LoyaltyConsumerId", s(consumer, "consumerId"), "ClaimTime", s(reward, "claimTimeMinutes"),
                "Latitude", place == null ? null : s(place, "lat"), "Longitude", place == null ? null : s(place, "lng"),
                "Distance", place == null || here == null ? null : fmtMiles(miles(here[0], here[1], d(place, "lat", 0), d(place, "lng", 0))),
                "PlaceList", a(strings(reward, "placeIds")), "RewardDetailCategories", categories,
                "PointsRequired", (int) Math.max(d(reward, "earnAt", 0), d(reward, "pointsRequired", 0)),
                "EarningCount", consumer == null ? 0 : (int) d(obj(consumer, "points"), s(reward, "programRetailerId"), 0),
                "Service", catalog ? "api2" : null);
    }

    /** A catalog reward (api2) with its items and what the consumer's points allow. */
    private static JsonObject catalog(JsonObject reward, JsonObject consumer, Double lat, Double lng) {
        double points = consumer == null ? 0 : d(obj(consumer, "points"), s(reward, "programRetailerId"), 0);
        JsonObject place = PlaceDealRoutes.nearest(strings(reward, "placeIds"), lat == null || lng == null ? null : new double[]{lat, lng});
        Double distance = place == null ? null : milesTo(place, lat, lng);
        JsonArray items = new JsonArray();
        for (JsonObject item : list(reward, "catalog")) {
            double required = d(item, "pointsRequired", 0);
            double needed = Math.max(0, required - points);
            JsonArray media = new JsonArray();
            if (s(item, "imageUrl") != null) media.add(o("type", "image", "url", s(item, "imageUrl")));
            items.add(o("id", s(item, "id"), "title", s(item, "title"), "description", s(item, "description"),
                    "isAvailable", needed == 0, "availabilityMessage", needed == 0 ? "Available now" : null,
                    "unavailableMessage", needed == 0 ? null : "You need " + (int) needed + " more points",
                    "pointsRequired", required, "pointsRequiredMessage", (int) required + " points", "pointsNeeded", needed,
                    "pointsNeededMessage", needed == 0 ? "You have enough points" : (int) needed + " more points needed",
                    "fulfillmentConfigType", s(item, "fulfillment"), "claimTimeMinutes", d(item, "claimTimeMinutes", 5), "media", media));
        }
        JsonObject barcode = reward.getAsJsonObject("barcode");
        JsonArray media = new JsonArray();
        if (s(reward, "imageUrl") != null) media.add(o("type", "image", "url", s(reward, "imageUrl")));
        JsonArray links = new JsonArray();
        if (s(reward, "termsUrl") != null) links.add(o("label", "Terms", "type", "web", "url", s(reward, "termsUrl")));
        return o("id", s(reward, "id"), "retailerId", s(reward, "programRetailerId"), "title", s(reward, "title"),
                "description", s(reward, "offer"), "isAgeRestricted", bool(reward, "ageRestricted"), "status", "ACTIVE",
                "pointsAccrued", points, "pointsAccruedMessage", "You have " + (int) points + " points", "expiration", s(reward, "endDate"),
                "closestPlaceDistanceInMiles", distance,
                "withinClaimRadius", distance != null && distance * 5280 <= d(place, "radiusFeet", 500),
                "barcodeItem", barcode == null || consumer == null ? null : o("type", s(barcode, "type"), "value", s(barcode, "value"),
                        "description", "Scan at the register to earn points", "display", true),
                "links", links, "media", media, "rewardItems", items);
    }

    /** Claims a catalog item with the consumer's points, by the item's fulfilment (LoyaltyReward, InStoreBarcode, ExtFulfillment). */
    private static Res claimItem(Req req, String rewardId, String itemId) {
        JsonObject consumer = claimant(req);
        if (consumer == null) return error(401, "Please sign in to claim this reward");
        JsonObject reward = byId("rewards", rewardId);
        JsonObject item = null;
        for (JsonObject candidate : list(reward == null ? new JsonObject() : reward, "catalog")) {
            if (itemId.equals(s(candidate, "id"))) item = candidate;
        }
        if (item == null) return error(404, "This reward is no longer available");
        String programId = s(reward, "programRetailerId");
        double points = d(obj(consumer, "points"), programId, 0);
        double required = d(item, "pointsRequired", 0);
        if (points < required) return error(400, "You need " + (int) (required - points) + " more points for " + s(item, "title"));
        String fulfillment = s(item, "fulfillment");
        JsonObject place = PlaceDealRoutes.nearest(strings(reward, "placeIds"), PlaceDealRoutes.loc(req));
        if ("InStoreBarcode".equals(fulfillment)) {
            Double lat = num(req.f("latitude"));
            Double lng = num(req.f("longitude"));
            if (place == null || lat == null || lng == null
                    || miles(lat, lng, d(place, "lat", 0), d(place, "lng", 0)) * 5280 > d(place, "radiusFeet", 500)) {
                return error(400, "You must be at a participating store to claim " + s(item, "title"));
            }
        }
        obj(consumer, "points").addProperty(programId, points - required);
        arr(consumer, "catalogClaims").add(o("rewardId", rewardId, "itemId", itemId, "points", required));
        if ("LoyaltyReward".equals(fulfillment)) earn(consumer, s(item, "loyaltyRewardId") != null ? s(item, "loyaltyRewardId") : rewardId);
        JsonObject claim = PlaceDealRoutes.claim(s(item, "title"), s(item, "description"), s(item, "imageUrl"),
                "InStoreBarcode".equals(fulfillment) ? item.getAsJsonObject("barcode") : null, d(item, "claimTimeMinutes", 5),
                s(reward, "finePrint"), s(reward, "moreInfo"), place);
        if ("ExtFulfillment".equals(fulfillment)) {
            claim.addProperty("showCustomDialog", true);
            claim.addProperty("confirmProfile", true);
            claim.add("confirmationDialog", o("title", "Your information has been sent",
                    "message", "We sent the details of " + s(item, "title") + " to " + s(consumer, "email") + "."));
        }
        return ok(claim);
    }
}
