package com.pelvaro.client.upd.datatypes;

/**
 * Just a place holder.
 */

public abstract class Datum
{}
