package com.pelvaro.client.session;

/** Marker type for the package-private constructor of CancelActionListener. */
class SessionAccessToken {}
