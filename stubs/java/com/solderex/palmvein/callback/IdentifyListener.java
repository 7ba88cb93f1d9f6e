// Stand-in for the vendor's IdentifyListener (palm-vein SDK callback): the result of a 1:N search.
package com.solderex.palmvein.callback;

/**
 * Receives the outcome of a 1:N identification.
 */
public interface IdentifyListener {

    /**
     * @param resultCode 0 when a palm matched, otherwise the error code (-2050 no match)
     * @param resultMsg  text for the code
     * @param palmToken  token of the matched palm, null unless resultCode is 0
     */
    void identifyResult(int resultCode, String resultMsg, String palmToken);
}
