/*
 * Something that can be given a DataSink to deliver its output to.
 */
package com.pelvaro.client.module;

public interface DataSource
{
    void setSink( DataSink sink );
}
