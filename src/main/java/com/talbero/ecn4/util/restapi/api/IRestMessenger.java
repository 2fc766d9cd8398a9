package com.talbero.ecn4.util.restapi.api;

import com.talbero.ecn4.rest.beans.ServiceMessage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Rest messaging abstraction
 */
public interface IRestMessenger {


   /**
    * Restful call for work instruction bypass operation
    *
    * @param inWiPkey       work instruction pKey
    * @param inWiGkey       work instruction gKey
    * @param inDoResetChe   optional reset-CHE flag, not sent when null
    * @return ServiceMessage
    */
   ServiceMessage setByPass(@NotNull Long inWiPkey, @NotNull Long inWiGkey, @Nullable String inDoResetChe);

}
