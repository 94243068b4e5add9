package com.pelvaro.client.upd.datatypes;

/**
 * PCL Data element abstract base class.
 */

public abstract class Operation {
}
