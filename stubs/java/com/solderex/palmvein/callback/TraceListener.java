// Stand-in for the vendor's TraceListener (palm-vein SDK callback): told about each traced image
// with a palm ROI.
package com.solderex.palmvein.callback;

import com.solderex.palmvein.bean.TraceBean;
import com.solderex.palmvein.service.bean.ServiceMsg;

/**
 * Receives every successfully traced capture.
 */
public interface TraceListener {

    void TraceResult(ServiceMsg<TraceBean> traceResult);
}
