/*
 * Replacement of the rewards backend's deals and places side for local runs and tests: deals (featured,
 * by category, by place, favourites set and read, details, game child deals, claims, the deals list),
 * places (featured, search by keyword, category or gazetteer place, details, by deal, by reward,
 * favourites, nearby for check-in, the places/nearby sync), the store-radius check computed from the
 * coordinates, check-ins with points, share acknowledgements and SendNotification visits. Distances are
 * computed from the request's location and the data's places ("lat", "lng", "radiusFeet").
 */
package stubs.server;

import static stubs.server.LocalServers.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Predicate;
import javax.imageio.ImageIO;

/**
 * Registers the deal and place handlers. They read the shared data and change it in place
 * (favourites, claimed deals, shares, visits, notifications, last check-ins), so later requests
 * and tests see those changes until start() reloads the data. Every image path named anywhere in
 * the data gets the same blank 64×64 PNG, never the real picture.
 */
final class PlaceDealRoutes {
    private PlaceDealRoutes() {
    }

    static void register() {
        route("POST", "DealsService\\.svc/GetFeaturedDeals", (req, m) -> ok(o("Deals", deals(req, deal -> bool(deal, "featured")))));
        route("POST", "DealsService\\.svc/GetDealsByCategory", (req, m) -> {
            String categoryId = req.f("CategoryId");
            JsonObject category = byId("categories", categoryId);
            if (category == null) return ok(o("ErrorCode", "404", "ErrorMessage", "This category does not exist."));
            return ok(o("Deals", deals(req, deal -> bool(category, "all") || strings(deal, "categories").contains(categoryId))));
        });
        route("POST", "DealsService\\.svc/GetDealsByPlaceID", (req, m) -> {
            String placeId = req.f("PlaceId");
            return ok(o("Deals", deals(req, deal -> strings(deal, "placeIds").contains(placeId))));
        });
        route("POST", "DealsService\\.svc/GetFavoriteDeals", (req, m) -> {
            JsonObject consumer = caller(req);
            if (consumer == null) return ok(o("ErrorCode", "401", "ErrorMessage", "Please sign in to see your favorite deals."));
            return ok(o("Deals", deals(req, deal -> contains(arr(consumer, "favoriteDeals"), s(deal, "id")))));
        });
        route("POST", "DealsService\\.svc/SetDealFavorite", (req, m) -> {
            JsonObject consumer = caller(req);
            JsonObject deal = byId("deals", req.f("DealId"));
            if (consumer == null) return ok(o("Success", false, "ErrorMessage", "Please sign in to save favorites."));
            if (deal == null) return ok(o("Success", false, "ErrorMessage", "This deal is no longer available."));
            JsonArray favorites = arr(consumer, "favoriteDeals");
            boolean favorite = "true".equalsIgnoreCase(req.f("IsFavorite"));
            remove(favorites, s(deal, "id"));
            if (favorite) favorites.add(s(deal, "id"));
            return ok(o("Success", true, "Message", s(deal, "displayName") + (favorite ? " was added to" : " was removed from") + " your favorites."));
        });
        route("POST", "DealsService\\.svc/GetDealsDetails", (req, m) -> {
            JsonObject deal = byId("deals", req.f("DealId"));
            return ok(deal == null ? o("ErrorCode", "404", "ErrorMessage", "This deal is no longer available.") : deal(deal, caller(req), loc(req)));
        });
        route("POST", "DealsService\\.svc/GetChildDealDetails", (req, m) -> {
            JsonObject parent = byId("deals", req.f("DealId"));
            List<String> children = strings(parent, "children");
            if (parent == null || children.isEmpty()) return ok(o("ErrorCode", "404", "ErrorMessage", "There is no game for this deal."));
            JsonObject consumer = caller(req);
            // the same player always gets the same child deal of a game
            String player = (consumer == null ? "guest" : s(consumer, "loginId")) + "/" + s(parent, "id");
            JsonObject child = byId("deals", children.get(Math.floorMod(player.hashCode(), children.size())));
            return ok(deal(child, consumer, loc(req)));
        });
        route("POST", "deals/([^/]+)/claims", (req, m) -> claimDeal(req, m.group(1)));
        route("GET", "deals", (req, m) -> {
            JsonObject consumer = caller(req);
            JsonArray result = new JsonArray();
            for (JsonObject deal : listedDeals()) {
                if (req.param("placeId") != null && !strings(deal, "placeIds").contains(req.param("placeId"))) continue;
                if (req.param("categoryId") != null && !strings(deal, "categories").contains(req.param("categoryId"))) continue;
                boolean favorite = consumer != null && contains(arr(consumer, "favoriteDeals"), s(deal, "id"));
                Double numericId = num(s(deal, "id"));
                result.add(o("id", numericId == null ? s(deal, "id") : (Object) (int) numericId.doubleValue(),
                        "title", s(deal, "displayName"), "description", s(deal, "value"),
                        "images", a(List.of(String.valueOf(s(deal, "imageUrl")))), "status", "ACTIVE",
                        "isFavorite", favorite, "favorite", favorite));
            }
            return ok(result);
        });
        route("GET", "[^/]+\\.png", (req, m) -> media(req));
        route("POST", "PlacesService\\.svc/GetFeaturedPlaces", (req, m) -> ok(o("Places", places(req, loc(req), place -> bool(place, "featured")))));
        route("POST", "PlacesService\\.svc/SearchPlaces", (req, m) -> searchPlaces(req));
        route("POST", "PlacesService\\.svc/GetPlaceDetails", (req, m) -> {
            JsonObject place = byId("places", req.f("PlaceId"));
            if (place == null) place = find("places", "googlePlaceId", req.f("GooglePlaceId"));
            return ok(place == null ? o("ErrorCode", "404", "ErrorMessage", "This place could not be found.") : place(place, caller(req), loc(req)));
        });
        route("POST", "PlacesService\\.svc/GetPlacesByDealId", (req, m) -> {
            List<String> placeIds = strings(byId("deals", req.f("DealId")), "placeIds");
            return ok(o("Places", places(req, loc(req), place -> placeIds.contains(s(place, "id")))));
        });
        route("POST", "PlacesService\\.svc/GetPlacesByRewardId", (req, m) -> {
            List<String> placeIds = strings(byId("rewards", req.f("RewardId")), "placeIds");
            return ok(o("Places", places(req, loc(req), place -> placeIds.contains(s(place, "id")))));
        });
        route("POST", "ComponentsService\\.svc/SetMemberPlaceAttributes", (req, m) -> {
            JsonObject consumer = caller(req);
            JsonObject place = byId("places", req.f("PlaceId"));
            if (consumer == null) return ok(o("ErrorCode", "401", "ErrorMessage", "Please sign in to save favorites."));
            if (place == null) return ok(o("ErrorCode", "404", "ErrorMessage", "This place could not be found."));
            boolean favorite = "true".equalsIgnoreCase(req.f("IsFavorite"));
            remove(arr(consumer, "favoritePlaces"), s(place, "id"));
            if (favorite) arr(consumer, "favoritePlaces").add(s(place, "id"));
            return ok(o("Message", s(place, "name") + (favorite ? " was added to" : " was removed from") + " your favorites.",
                    "IsPushNotificationOn", false));
        });
        route("POST", "PlacesService\\.svc/PlacesNearBy", (req, m) -> {
            double[] here = loc(req);
            if (here == null) return ok(o("ErrorCode", "400", "ErrorMessage", "Your location is needed to find places near you."));
            double range = d(data, "checkInRangeMiles", 10);
            JsonArray result = new JsonArray();
            for (JsonObject place : sorted(here, place -> bool(place, "checkinEnabled") && distance(here, place) <= range)) {
                result.add(checkInPlace(place, caller(req), here, feet(req.f("GPSAccuracyInFeet"))));
            }
            return ok(o("Places", result));
        });
        route("POST", "ComponentsService\\.svc/IsDeviceWithinStoreRadius", (req, m) -> withinRadius(req));
        route("POST", "checkins", (req, m) -> checkIn(req));
        route("GET", "places/nearby", (req, m) -> {
            Double lat = num(req.param("latitude"));
            Double lng = num(req.param("longitude"));
            if (lat == null || lng == null) return error(400, "latitude and longitude are required");
            Double radius = num(req.param("radius"));
            Double limit = num(req.param("limit"));
            double[] here = {lat, lng};
            JsonArray result = new JsonArray();
            // the asked radius in metres; the places' radius and distance answered in miles
            for (JsonObject place : sorted(here, place -> radius == null || distance(here, place) * 1609.344 <= radius)) {
                if (limit != null && result.size() >= limit) break;
                result.add(o("id", (long) d(place, "id", 0), "name", s(place, "name"), "latitude", d(place, "lat", 0),
                        "longitude", d(place, "lng", 0), "radius", d(place, "radiusFeet", 500) / 5280, "distance", distance(here, place)));
            }
            return ok(result);
        });
        route("POST", "ComponentsService\\.svc/SetSMOAcknowledgement", (req, m) -> {
            JsonObject consumer = caller(req);
            JsonObject share = req.json().deepCopy();
            if (consumer != null) share.addProperty("consumerLoginId", s(consumer, "loginId"));
            arr(data, "shares").add(share);
            return ok(o("Success", true, "Message", "Thank you for sharing!"));
        });
        route("POST", "ComponentsService\\.svc/SendNotification", (req, m) -> {
            JsonObject place = byId("places", req.f("PlaceId"));
            if (place == null) return error(404, "Unknown place");
            JsonObject consumer = caller(req);
            arr(data, "visits").add(req.json().deepCopy());
            List<String> dealIds = new ArrayList<>();
            for (JsonObject deal : list(data, "deals")) {
                if (strings(deal, "placeIds").contains(s(place, "id"))) dealIds.add(s(deal, "id"));
            }
            // a visit to a place with deals leaves the visitor one location-based notification
            String id = "visit-" + (consumer == null ? "" : s(consumer, "loginId")) + "-" + s(place, "id");
            if (consumer != null && !dealIds.isEmpty() && byId("notifications", id) == null) {
                JsonObject deal = byId("deals", dealIds.get(0));
                arr(data, "notifications").add(o("id", id, "loginId", s(consumer, "loginId"), "type", "LocationBased",
                        "action", "DealDetails", "entityId", s(deal, "id"), "header", "Welcome to " + s(place, "name"),
                        "text", s(deal, "displayName")));
            }
            return ok(o("DebounceSeconds", (long) d(data, "debounceSeconds", 600)));
        });
    }

    /** A media URL of the data, as this server (which stands in for the media host too) serves it. */
    static String mediaUrl(String url) {
        return url == null ? null : "http://127.0.0.1:" + httpPort() + URI.create(url).getPath();
    }

    /** A media file the data names: a plain PNG stands in for the picture. */
    private static Res media(Req req) {
        if (!data.toString().contains(req.path + "\"")) return error(404, "No such image: " + req.path);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Res(200, png.toByteArray(), "image/png");
    }

    /** The request's location (Latitude/DeviceLatitude, Longitude/DeviceLongitude) or null. */
    static double[] loc(Req req) {
        Double lat = num(req.f("Latitude", "DeviceLatitude", "latitude"));
        Double lng = num(req.f("Longitude", "DeviceLongitude", "longitude"));
        return lat == null || lng == null ? null : new double[]{lat, lng};
    }

    private static double distance(double[] here, JsonObject place) {
        return miles(here[0], here[1], d(place, "lat", 0), d(place, "lng", 0));
    }

    /** The place of the list nearest to here (the first one when here is null). */
    static JsonObject nearest(List<String> placeIds, double[] here) {
        JsonObject nearest = null;
        for (String id : placeIds) {
            JsonObject place = byId("places", id);
            if (place == null) continue;
            if (nearest == null || here != null && distance(here, place) < distance(here, nearest)) nearest = place;
        }
        return nearest;
    }

    /** The deals shown in lists: all but the child deals of games. */
    static List<JsonObject> listedDeals() {
        List<JsonObject> listed = new ArrayList<>();
        for (JsonObject deal : list(data, "deals")) {
            if (!bool(deal, "child")) listed.add(deal);
        }
        return listed;
    }

    private static JsonArray deals(Req req, Predicate<JsonObject> filter) {
        JsonObject consumer = caller(req);
        double[] here = loc(req);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject deal : listedDeals()) {
            if (filter.test(deal)) found.add(deal);
        }
        if (here != null) {
            found.sort(Comparator.comparingDouble(deal -> {
                JsonObject place = nearest(strings(deal, "placeIds"), here);
                return place == null ? Double.MAX_VALUE : distance(here, place);
            }));
        }
        JsonArray result = new JsonArray();
        for (JsonObject deal : found) result.add(deal(deal, consumer, here));
        return result;
    }

    static JsonObject deal(JsonObject deal, JsonObject consumer, double[] here) {
        JsonObject place = nearest(strings(deal, "placeIds"), here);
        boolean claimed = consumer != null && bool(deal, "singleUse") && contains(arr(consumer, "claimedDeals"), s(deal, "id"));
        boolean parent = !strings(deal, "children").isEmpty();
        JsonArray categories = new JsonArray();
        if (!strings(deal, "placeIds").isEmpty()) categories.add(o("Name", "Where to use", "Information", "GetPlacesByDealId", "GroupId", "99999900"));
        categories.add(o("Name", "Feedback", "Information", "SubmitFeedback", "GroupId", "99999901"));
        JsonArray contents = new JsonArray();
        if (s(deal, "videoId") != null) contents.add(o("ContentType", "DealVideos", "VideoUniqueId", s(deal, "videoId")));
        return o("DealId", s(deal, "id"), "DealName", s(deal, "name"), "DisplayName", s(deal, "displayName"),
                "ImageUrl", mediaUrl(s(deal, "imageUrl")), "FeatureBox", s(deal, s(deal, "featureBox") != null ? "featureBox" : "displayName"), "FinePrint", s(deal, "finePrint"),
                "Available", s(deal, "available"), "DealValue", s(deal, "value"), "MoreInfo", s(deal, "moreInfo"),
                "Latitude", place == null ? null : s(place, "lat"), "Longitude", place == null ? null : s(place, "lng"),
                "IsClaimable", bool(deal, "claimable") && !claimed,
                "PartnerRetailerName", s(deal, "partnerRetailerName"), "PushToPrint", bool(deal, "pushToPrint"),
                "IsDiscountable", bool(deal, "discountable"),
                "IsFavorite", consumer != null && contains(arr(consumer, "favoriteDeals"), s(deal, "id")),
                "LoginRequired", bool(deal, "loginRequired"), "VariableButtonText", s(deal, "buttonText"),
                "InfoText", claimed ? "You already claimed this deal." : s(deal, "infoText"),
                "Distance", place == null || here == null ? null : fmtMiles(distance(here, place)),
                "DealDetailCategories", categories, "DealContents", contents, "DealType", s(deal, "type"),
                "IsPrinted", claimed, "PrintMessage", claimed ? "Claimed" : null, "CanFavorite", consumer != null, "CanShare", !deal.has("canShare") || bool(deal, "canShare"),
                "UserAction", parent ? "Shake" : null, "HasClaimButton", bool(deal, "claimable"), "IsParent", parent,
                "IsOptedForSweeps", bool(deal, "optedForSweeps"), "EndDate", s(deal, "endDate"), "RedirectionUrl", s(deal, "redirectionUrl"));
    }

    private static Res claimDeal(Req req, String dealId) {
        String[] credentials = basic(req.header("Authorization"));
        if (credentials != null && !credentials[0].isEmpty() && basicUser(req) == null) return error(401, "Invalid e-mail or password");
        JsonObject consumer = caller(req);
        JsonObject deal = byId("deals", dealId);
        if (deal == null) return error(404, "This deal is no longer available");
        if (consumer == null && bool(deal, "loginRequired")) return error(401, "Please sign in to claim this deal");
        if (!bool(deal, "claimable")) return error(400, "This deal cannot be claimed");
        if (consumer != null && bool(deal, "singleUse") && contains(arr(consumer, "claimedDeals"), dealId)) return error(409, "You already claimed this deal");
        if (consumer != null) arr(consumer, "claimedDeals").add(dealId);
        JsonObject place = nearest(strings(deal, "placeIds"), loc(req));
        return ok(claim(s(deal, "displayName"), s(deal, "value"), s(deal, "imageUrl"), deal.getAsJsonObject("barcode"),
                d(deal, "claimTimeMinutes", 5), s(deal, "finePrint"), s(deal, "moreInfo"), place));
    }

    /** The claim answer shared by deals, rewards and catalog items. */
    static JsonObject claim(String title, String description, String imageUrl, JsonObject barcode, double claimTimeMinutes,
                            String finePrint, String moreInfo, JsonObject place) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonArray barcodes = new JsonArray();
        if (barcode != null) {
            barcodes.add(o("id", 1, "type", s(barcode, "type"), "value", s(barcode, "value"), "humanReadableValue", s(barcode, "value"),
                    "description", s(barcode, "description"), "display", true));
        }
        return o("name", title, "title", title, "description", description,
                "image", imageUrl == null ? null : o("url", imageUrl, "type", "image"),
                "barcodeItems", barcodes, "serverTime", utc.format(new Date()), "claimTimeMinutes", claimTimeMinutes,
                "cashierInstructions", "Scan the barcode at the register.", "details", o("finePrint", finePrint, "moreInfo", moreInfo),
                "placeId", place == null ? null : s(place, "id"), "placeName", place == null ? null : s(place, "name"));
    }

    /** The data's places passing the filter, nearest first when here is known. */
    static List<JsonObject> sorted(double[] here, Predicate<JsonObject> filter) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject place : list(data, "places")) {
            if (filter.test(place)) found.add(place);
        }
        if (here != null) found.sort(Comparator.comparingDouble(place -> distance(here, place)));
        return found;
    }

    private static JsonArray places(Req req, double[] here, Predicate<JsonObject> filter) {
        JsonObject consumer = caller(req);
        JsonArray result = new JsonArray();
        for (JsonObject place : sorted(here, filter)) result.add(place(place, consumer, here));
        return result;
    }

    /**
     * Places by keyword (name, city, zip, category), category, sub-category or favourites; a gazetteer
     * place (by reference, or found from the keyword) searches within searchRadiusMiles of it instead.
     */
    private static Res searchPlaces(Req req) {
        JsonObject consumer = caller(req);
        boolean favoritesOnly = "true".equalsIgnoreCase(req.f("IsFavorite")) || req.json().toString().contains("MyFavoritePlaces");
        if (favoritesOnly && consumer == null) return ok(o("ErrorCode", "401", "ErrorMessage", "Please sign in to see your favorite places."));
        String keyword = req.f("SearchKeyWord");
        String categoryId = req.f("CategoryId");
        String subCategory = req.f("SubCategory");
        JsonObject city = GoogleRoutes.entry(req.f("GooglePlaceReferenceId", "referenceId", "GooglePlaceId"));
        if (city == null && keyword != null) {
            List<JsonObject> matches = GoogleRoutes.search(keyword);
            if (!matches.isEmpty()) city = matches.get(0);
        }
        double[] center = city != null ? new double[]{d(city, "lat", 0), d(city, "lng", 0)} : loc(req);
        double radius = d(data, "searchRadiusMiles", 50);
        boolean byKeyword = city == null && keyword != null;
        boolean nearCity = city != null;
        JsonArray found = places(req, center, place -> {
            if (favoritesOnly && !contains(arr(consumer, "favoritePlaces"), s(place, "id"))) return false;
            if (categoryId != null && !categoryId.equals(s(place, "categoryId"))) return false;
            if (subCategory != null && !subCategory.equalsIgnoreCase(s(place, "subCategory"))) return false;
            String text = s(place, "name") + " " + s(place, "city") + " " + s(place, "zip") + " " + s(place, "categoryName");
            if (byKeyword && !text.toLowerCase().contains(keyword.toLowerCase())) return false;
            return !nearCity || distance(center, place) <= radius;
        });
        JsonObject answer = o("Places", found, "CityCenter", city == null ? null : o("Latitude", center[0], "Longitude", center[1]));
        if (found.size() == 0) {
            answer.addProperty("ErrorMessage", favoritesOnly ? "You have no favorite places yet."
                    : "No places were found" + (keyword == null ? "." : " for \"" + keyword + "\"."));
        }
        return ok(answer);
    }

    static JsonObject place(JsonObject place, JsonObject consumer, double[] here) {
        String id = s(place, "id");
        int dealCount = 0;
        int rewardCount = 0;
        for (JsonObject deal : listedDeals()) {
            if (strings(deal, "placeIds").contains(id)) dealCount++;
        }
        for (JsonObject reward : list(data, "rewards")) {
            if (strings(reward, "placeIds").contains(id)) rewardCount++;
        }
        JsonArray categories = new JsonArray();
        if (s(place, "hours") != null) categories.add(o("Name", "Hours", "Information", s(place, "hours"), "GroupId", "99999904"));
        if (dealCount > 0) categories.add(o("Name", "Deals", "Information", "GetDealsByPlaceID", "GroupId", "99999900"));
        if (rewardCount > 0) categories.add(o("Name", "Rewards", "Information", "GetRewardListByPlaceId", "GroupId", "99999901"));
        categories.add(o("Name", "Feedback", "Information", "SubmitFeedback", "GroupId", "99999900"));
        if (s(place, "website") != null) categories.add(o("Name", "Website", "Information", s(place, "website"), "GroupId", "99999902"));
        Double distance = here == null ? null : distance(here, place);
        boolean feedbackSaved = false;
        for (JsonObject feedback : list(data, "feedback")) {
            if (consumer != null && s(consumer, "loginId").equals(s(feedback, "consumerLoginId"))
                    && feedback.toString().contains("\"" + id + "\"")) feedbackSaved = true;
        }
        return o("PlaceId", id, "PlaceName", s(place, "name"), "StoreId", s(place, "storeId"), "CategoryId", s(place, "categoryId"),
                "CategoryName", s(place, "categoryName"), "Address1", s(place, "address1"), "Address2", s(place, "address2"),
                "City", s(place, "city"), "State", s(place, "state"), "Country", s(place, "country"), "Phone", s(place, "phone"),
                "CellNumber", s(place, "phone"), "Latitude", s(place, "lat"), "Longitude", s(place, "lng"),
                "Distance", fmtMiles(distance), "DealsAvailable", String.valueOf(dealCount), "RewardsAvailable", String.valueOf(rewardCount),
                "PlaceDetailCategories", categories,
                "IsDeviceWithinStoreRadius", distance == null ? null : String.valueOf(distance * 5280 <= d(place, "radiusFeet", 500)),
                "LocationRadiusFeet", String.valueOf((long) d(place, "radiusFeet", 500)),
                "ImageName", mediaUrl(s(place, "imageUrl")), "MapImageUrl", s(place, "imageUrl"),
                "LoyaltyImageUrl", s(place, "loyaltyImageUrl"), "TagImageUrl", s(place, "loyaltyImageUrl"),
                "GooglePlaceId", s(place, "googlePlaceId"), "FeedbackEmail", s(place, "feedbackEmail"), "AvgRating", d(place, "rating", 0),
                "IsFavorite", consumer != null && contains(arr(consumer, "favoritePlaces"), id),
                "CheckinEnabled", bool(place, "checkinEnabled"), "WaitSecondsToCheckin", (int) d(place, "waitSecondsToCheckin", 0),
                "Information", s(place, "information"), "VendorName", s(place, "vendorName"), "IsOtherVendor", false,
                "IsFeedBackSaved", feedbackSaved, "FuelPrice", s(place, "fuelPrice"), "FuelType", s(place, "fuelType"));
    }

    private static JsonObject checkInPlace(JsonObject place, JsonObject consumer, double[] here, double accuracyFeet) {
        double distance = distance(here, place);
        return o("PlaceId", s(place, "id"), "PlaceName", s(place, "name"), "Address1", s(place, "address1"), "City", s(place, "city"),
                "State", s(place, "state"), "Country", s(place, "country"), "Latitude", d(place, "lat", 0), "Longitude", d(place, "lng", 0),
                "CategoryId", (int) d(place, "categoryId", 0), "CategoryName", s(place, "categoryName"), "Phone", s(place, "phone"),
                "ImageName", mediaUrl(s(place, "imageUrl")),
                "IsFavorite", consumer != null && contains(arr(consumer, "favoritePlaces"), s(place, "id")),
                "LocationRadiusFeet", (int) d(place, "radiusFeet", 500), "CheckinEnabled", true,
                "WaitSecondsToCheckin", (int) d(place, "waitSecondsToCheckin", 0),
                "Distance", fmtMiles(distance), "DistanceInFloat", fmtMiles(distance),
                "IsDeviceWithinStoreRadius", distance * 5280 <= d(place, "radiusFeet", 500) + accuracyFeet);
    }

    private static double feet(String text) {
        Double value = num(text);
        return value == null ? 0 : value;
    }

    /** Whether the device is within the radius (plus GPS accuracy) of the nearest place of the entity. */
    private static Res withinRadius(Req req) {
        Double lat = num(req.f("DeviceLatitude"));
        Double lng = num(req.f("DeviceLongitude"));
        if (lat == null || lng == null) return ok(o("IsDeviceWithinStoreRadius", false, "ErrorMessage", "Your location is not available."));
        String entityType = String.valueOf(req.f("EntityType")).toUpperCase(Locale.US);
        String entityId = req.f("EntityID");
        List<String> placeIds = new ArrayList<>();
        if (entityType.equals("PLACE")) {
            placeIds.add(entityId);
        } else if (entityType.equals("DEAL")) {
            placeIds.addAll(strings(byId("deals", entityId), "placeIds"));
        } else if (entityType.equals("REWARD")) {
            placeIds.addAll(strings(byId("rewards", entityId), "placeIds"));
        } else {
            for (JsonObject place : list(data, "places")) placeIds.add(s(place, "id"));
        }
        Double placeLat = num(req.f("PlaceLatitude"));
        Double placeLng = num(req.f("PlaceLongitude"));
        double[] reference = placeLat != null && placeLng != null ? new double[]{placeLat, placeLng} : new double[]{lat, lng};
        JsonObject place = nearest(placeIds, reference);
        if (place == null) return ok(o("IsDeviceWithinStoreRadius", false, "ErrorMessage", "No store was found for this offer."));
        double distanceFeet = miles(lat, lng, d(place, "lat", 0), d(place, "lng", 0)) * 5280;
        boolean within = distanceFeet <= d(place, "radiusFeet", 500) + feet(req.f("GPSAccuracyInFeet"));
        return ok(o("IsDeviceWithinStoreRadius", within, "ErrorMessage", within ? null
                : "You need to be at " + s(place, "name") + " to do this. You are " + fmtMiles(distanceFeet / 5280) + " miles away."));
    }

    /** A check-in: within the place's radius, once per waitSecondsToCheckin, adding checkinPoints to its programme. */
    private static Res checkIn(Req req) {
        JsonObject consumer = basicUser(req);
        if (consumer == null) return error(401, "Please sign in to check in");
        JsonObject place = byId("places", req.f("placeId"));
        Double lat = num(req.f("latitude"));
        Double lng = num(req.f("longitude"));
        if (place == null) return ok(o("errorCode", "True", "errorMessage", "This place could not be found."));
        if (!bool(place, "checkinEnabled")) return ok(o("errorCode", "True", "errorMessage", "Check-in is not available at " + s(place, "name") + "."));
        if (lat == null || lng == null
                || miles(lat, lng, d(place, "lat", 0), d(place, "lng", 0)) * 5280 > d(place, "radiusFeet", 500) + feet(req.f("gpsAccuracyInFeet"))) {
            return ok(o("errorCode", "True", "errorMessage", "You need to be at " + s(place, "name") + " to check in."));
        }
        String placeId = s(place, "id");
        long now = System.currentTimeMillis() / 1000;
        long wait = (long) d(place, "waitSecondsToCheckin", 0);
        JsonObject lastCheckIns = obj(consumer, "lastCheckIns");
        long elapsed = now - (long) d(lastCheckIns, placeId, 0);
        if (lastCheckIns.has(placeId) && elapsed < wait) {
            return ok(o("errorCode", "True", "errorMessage", "You already checked in at " + s(place, "name") + ". Try again in "
                    + (wait - elapsed + 59) / 60 + " minutes.", "secondsToNextCheckIn", (int) (wait - elapsed)));
        }
        lastCheckIns.addProperty(placeId, now);
        int points = (int) d(place, "checkinPoints", 0);
        String programId = s(place, "programRetailerId");
        JsonObject program = byId("programs", programId);
        List<JsonObject> earned = RewardRoutes.addPoints(consumer, programId, points);
        JsonArray earnedRewards = new JsonArray();
        for (JsonObject entry : earned) {
            earnedRewards.add(o("rewardId", s(entry, "rewardId"), "rewardEarnedId", s(entry, "earnedId"), "rewardExpiryDate", s(entry, "expires"),
                    "rewardName", s(byId("rewards", s(entry, "rewardId")), "title"), "retailerId", programId));
        }
        JsonObject first = earned.isEmpty() ? null : earned.get(0);
        int screen = first != null ? 2 : points > 0 ? 0 : 3;
        return ok(o("errorCode", "False", "placeId", placeId, "placeName", s(place, "name"), "messageHeader", "Checked in!",
                "checkInMessage", "You checked in at " + s(place, "name") + (points > 0 ? " and earned " + points + " points." : ".")
                        + (first != null ? " You earned " + s(byId("rewards", s(first, "rewardId")), "title") + "!" : ""),
                "rewardPoints", points, "secondsToNextCheckIn", (int) wait, "redirectionScreen", screen,
                "rightButtonText", screen == 2 ? "View reward" : "View rewards", "leftButtonText", "Close",
                "infoId", first != null ? "1" : null, "programRetailerName", s(program, "name"),
                "rewardInfo", first == null ? null : o("programRetailerId", programId, "programRetailerName", s(program, "name"),
                        "rewardId", s(first, "rewardId"), "earnedRewardId", s(first, "earnedId")),
                "earnedRewards", earnedRewards));
    }
}
