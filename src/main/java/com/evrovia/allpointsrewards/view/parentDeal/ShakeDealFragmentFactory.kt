/*
 * Builds a ShakeDealFragment that carries the deal in its arguments under "dealDetails", the key
 * onCreateView reads back.
 */
package com.evrovia.allpointsrewards.view.parentDeal

import android.os.Bundle
import com.evrovia.allpointsrewards.model.DealDetailsResponse

object ShakeDealFragmentFactory {
  fun create(dealDetails: DealDetailsResponse) =
      ShakeDealFragment().apply {
        setArguments(
            Bundle().apply {
              putParcelable("dealDetails", dealDetails)
            })
      }
}
