/*
 * Lets a producer be handed the DataConsumer that receives its output.
 */
package com.pelvaro.client.module;

public interface DataConsumerSettable {
  public void setDataConsumer(DataConsumer dc);
}
