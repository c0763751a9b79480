package com.dradalio.mojoposlite.ui.queue

/**
 * Groups an empty view interface and an empty presenter interface for the queue section.
 */
interface QueueContract {
    interface SectionView {

    }

    interface SectionPresenter {
    }
}
