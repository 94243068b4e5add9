/*
 * Stand-in for the old vendor VM's native callback base. That VM can't be had; native code
 * never calls into a subclass on any other VM.
 */
package com.ms.dll;

public abstract class Callback {
}
