/*
 * Mutable holder that pairs a reward type's id and name with its reward list, plus error fields.
 */
package com.evrovia.allpointsrewards.model

class RewardsType(
        override val ErrorCode: String?, override val ErrorMessage: String?,
        var RewardList: RewardList?,
        var RewardTypeId: String?,
        var TypeName: String?
) : OniErrorInterface
