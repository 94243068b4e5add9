package com.pelvaro.client.module.vd;

import com.pelvaro.client.session.ui.Surface;

/**
 * A virtual driver that draws on the session's surfaces.
 */
public interface RenderTargetConsumer {
	public void setRenderTarget(Surface target);
}
