package com.pelvaro.client.util;

/**
 * Something that stands for a component on the screen, such as the window behind a seamless
 * window ({@code vd/twi/impl/ManagedWindow}); it asks for nothing of its own.
 */
public interface ComponentHandle {
}
