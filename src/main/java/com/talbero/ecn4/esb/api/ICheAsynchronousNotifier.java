package com.talbero.ecn4.esb.api;

import com.talbero.ecn4.Ecn4Exception;

/**
 * The interface implemented by CHEs able to receive asynchronous notifications of pending jobs, such as the ASC.
 *
 */
public interface ICheAsynchronousNotifier {

    /**
     * Notifies the CHE of a pending job.
     *
     * @throws Ecn4Exception in case of communication errors.
     */
    void notifyChe() throws Ecn4Exception;

}
