package com.talbero.ecn4.model.impl;

/**
 * Implements a method to execute a particular work move completion strategy.
 */
public interface ICompletionStrategy {
   /**
    * Returns the stage that the work move reaches once this strategy has run.
    */
   WorkExecutionMoveStage execute(); 
}
