/*
 * Supplies the extension manager that holds the registered Bento request processors.
 */
package com.talbero.ecn4.bento;

import com.talbero.ecn4.extensions.api.IExtensionManager;

public interface IBentoRequestProcessorManagerFinder {

    IExtensionManager<IBentoRequestProcessor> findBentoRequestProcessorManager();

}
