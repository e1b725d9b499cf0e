package ai.sysalia.windows.insights

import com.telrivio.core.ReviewItem

internal class EmptyReviewsAction {
    /**
     * Never reaches the backend, and every call yields an empty list.
     */
    suspend operator fun invoke(): List<ReviewItem> = emptyList()
}
