/*
 * Keys for user profile fields. Only the three content keys and the three allow-permission keys
 * are public, with static getters for Java. The name, email, phone, gender, guid, birthday and
 * registration-location keys are private const vals visible only inside this object.
 */
package com.evrovia.allpointsrewards.constants

object ProfileKeys {
        private const val emailKey = "email"
        private const val firstNameKey = "first_name"
        private const val lastNameKey = "last_name"
        private const val phoneKey = "phone"
        private const val genderKey = "gender"
        /**
         * Public keys are vars with a private setter, and nothing here reassigns them, so they
         * behave as fixed values.
         */
        @JvmStatic var alcoholContentKey = "alcohol_content"
                private set
        @JvmStatic var tobaccoContentKey = "tobacco_content"
                private set
        @JvmStatic var lotteryContentKey = "lottery_content"
                private set
        @JvmStatic var allowNotificationsKey = "allow_notifications"
                private set
        @JvmStatic var allowEmailKey = "allow_email"
                private set
        @JvmStatic var allowTextMessagesKey = "allow_text_messages"
                private set
        private const val guidKey = "guid"
        private const val birthdayKey = "birthday"
        private const val registrationZipcodeKey = "registration_zipcode"
        private const val registrationCityKey = "registration_city"
        private const val registrationStateKey = "registration_state"
        private const val registrationCountryKey = "registration_country"
}
