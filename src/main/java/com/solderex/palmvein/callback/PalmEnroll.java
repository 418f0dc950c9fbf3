package com.solderex.palmvein.callback;

import com.solderex.palmvein.bean.EnrollResult;
import com.solderex.palmvein.bean.UnifiedMsg;

/**
 * Receives enrollment progress: the count of accepted captures, tips for rejected ones, and the
 * final template or failure.
 */
public interface PalmEnroll {
    void enrollComplete(EnrollResult enrollResult);

    void enrollFail(UnifiedMsg<String> enrollMsg);

    /**
     * enrollTime counts the accepted captures so far; rejected ones arrive through enrollTips
     * instead.
     */
    void enrollTimes(int enrollTime);

    void enrollTips(String tips);
}
