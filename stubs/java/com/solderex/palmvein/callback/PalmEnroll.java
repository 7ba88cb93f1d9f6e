// Stand-in for the vendor's PalmEnroll (palm-vein SDK callback): progress and outcome of an
// enrollment.
package com.solderex.palmvein.callback;

import com.solderex.palmvein.bean.EnrollResult;
import com.solderex.palmvein.bean.UnifiedMsg;

/**
 * Receives the steps of an enrollment of ten ROI images.
 */
public interface PalmEnroll {

    /**
     * The tenth image was accepted and the templates were built.
     */
    void enrollComplete(EnrollResult enrollResult);

    /**
     * The enrollment failed; the round is over.
     */
    void enrollFail(UnifiedMsg<String> enrollFailMsg);

    /**
     * An image was accepted.
     *
     * @param enrollmentCount images accepted so far in this round
     * @param currentIndex    the index the caller gave the image (-1 when none)
     */
    void enrollTimes(int enrollmentCount, int currentIndex);

    /**
     * An image was not accepted; the tip says why. The round goes on.
     */
    void enrollTips(String tip);
}
