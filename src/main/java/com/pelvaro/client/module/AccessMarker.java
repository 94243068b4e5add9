/*
 * Empty class; BitDecoderState and HuffmanTables each take an instance in their package
 * constructors.
 */
package com.pelvaro.client.module;

class AccessMarker
{
}
