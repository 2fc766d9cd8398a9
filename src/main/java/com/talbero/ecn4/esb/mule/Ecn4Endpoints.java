package com.talbero.ecn4.esb.mule;

import org.jetbrains.annotations.NotNull;

/**
 * <p>Class defining configured endpoints in ECN4.</p>
 *
 */
public enum Ecn4Endpoints {

  /**
   * Endpoint handling OCR data.
   */
  OCR_QUEUE {
    @Override
    public String toString() {
      // These strings are the endpoint names that clients pass to MuleClient.dispatch, so they
      // must match the names in the configuration.
      return "ocrEndpoint";
    }
  },
  /**
   * Endpoint of the file persisting queue.
   * <p><b>NOTE:</b> only to be used in tests.</p>
   */
  TEST_QUEUE {
    @NotNull
    @Override
    public String toString() {
      return "filePersistingQueue";
    }
  },
  /**
   * Endpoint for testing cache implementations.
   */
  CLIENT_TEST_ASYNCH {
    @Override
    public String toString() {
      return "clientAsynchronous";
    }
  },
  /**
   * Asynchronous endpoint pointing to server
   */
  SERVER_ASYNCH {
    @Override
    public String toString() {
      return "serverAsynchronous";
    }
  },
  /**
   * Synchronous endpoint pointing to server
   */
  SERVER_SYNCH {
    @Override
    public String toString() {
      return "serverSynchronous";
    }
  };
}
