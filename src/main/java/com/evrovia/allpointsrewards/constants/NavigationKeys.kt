/*
 * String keys for navigation destinations and screens, covering deals, rewards, places, account
 * and settings flows. Most are vars with a private setter, so they read like constants from
 * outside but can be changed only within the object, and @JvmStatic gives Java code static
 * getters. Two entries are private const vals instead, so code outside this object cannot reach
 * them.
 */
package com.evrovia.allpointsrewards.constants

object NavigationKeys {
        /**
         * Nothing in this object reassigns any key, so each value stays at its initializer for the
         * life of the process.
         */
        @JvmStatic var shakeKey = "shake"
                private set
        @JvmStatic var gameDealKey = "game_deal"
                private set
        @JvmStatic var sweepstakesDealKey = "sweepstakes_deal"
                private set
        @JvmStatic var dealKey = "deal"
                private set
        @JvmStatic var catalogRewardKey = "catalog_reward"
                private set
        @JvmStatic var rewardKey = "reward"
                private set
        @JvmStatic var offerKey = "offer"
                private set
        @JvmStatic var placeKey = "place"
                private set
        @JvmStatic var claimKey = "claim"
                private set
        @JvmStatic var mobileIdKey = "mobile_id"
                private set
        @JvmStatic var externalFulfilmentKey = "external_fulfilment"
                private set
        @JvmStatic var loyaltyRewardKey = "loyalty_reward"
                private set
        @JvmStatic var instoreBarcodeKey = "instore_barcode"
                private set
        @JvmStatic var featuredPlacesKey = "featured_places"
                private set
        /**
         * As a private const val it is inlined at compile time, and no code outside NavigationKeys
         * can read it.
         */
        private const val placeCategoriesKey = "place_catagories"
        @JvmStatic var favoritePlacesKey = "favorite_places"
                private set
        @JvmStatic var featuredDealsKey = "featured_deals"
                private set
        @JvmStatic var allDealsKey = "all_deals"
                private set
        @JvmStatic var favoriteDealsKey = "favorite_deals"
                private set
        @JvmStatic var rewardProgramsKey = "reward_programs"
                private set
        @JvmStatic var myRewardsKey = "my_rewards"
                private set
        @JvmStatic var allRewardsKey = "all_rewards"
                private set
        @JvmStatic var settingsKey = "settings"
                private set
        /**
         * Same private const form as placeCategoriesKey, so callers elsewhere have no access to
         * it.
         */
        private const val aboutKey = "about"
        @JvmStatic var helpKey = "help"
                private set
        @JvmStatic var checkInKey = "check_in"
                private set
        /**
         * Its value is CamelCase, while the other values here are lowercase snake_case.
         */
        @JvmStatic var feedbackTypeKey = "FeedbackType"
                private set
        @JvmStatic var forgotPasswordKey = "forgot_password"
                private set
        @JvmStatic var loginKey = "login"
                private set
        @JvmStatic var profileKey = "profile"
                private set
        @JvmStatic var signUpKey = "sign_up"
                private set
        @JvmStatic var registrationKey = "registration"
                private set
        @JvmStatic var rewardsAccountKey = "rewards_account"
                private set
        @JvmStatic var rewardsTagKey = "rewards_tag"
                private set
}
