package com.talbero.ecn4.util.restapi.api;

import org.jetbrains.annotations.NotNull;

/**
 * Hands out a messenger bound to the given service path.
 */
public interface IRestComponentProvider {

   /**
    * Get interface to call restful routines for work instruction
    * @return work instruction module restful messenger
    */
   IRestMessenger getRestMessenger(@NotNull String inUri);

}
