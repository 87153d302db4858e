package com.prilavik.one.resources

import com.prilavik.one.PrilavikOne
import com.prilavik.one.R

/**
 * Margins of the elements of card and micro app screens, in pixels.
 */
object Dimens {
    val SIDE_MARGIN: Int by lazy { PrilavikOne.instance.resources.getDimensionPixelSize(R.dimen.element_side_margin) }
    val VERTICAL_MARGIN: Int by lazy { PrilavikOne.instance.resources.getDimensionPixelSize(R.dimen.element_vertical_margin) }
    val DETAIL_SIDE_MARGIN: Int by lazy { PrilavikOne.instance.resources.getDimensionPixelSize(R.dimen.element_detail_side_margin) }
}
