/*
 * Empty package-private class with no members.
 */
package com.pelvaro.client.module;

class UnusedModuleStub
{
}
