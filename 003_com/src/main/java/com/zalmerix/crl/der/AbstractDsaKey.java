package com.zalmerix.crl.der;

import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAParams;

/*
 * Base class for the DSA key classes; holds the DSA domain parameters.
 */
class AbstractDsaKey implements DSAKey {

	protected DSAParams params;
	
	public DSAParams getParams() {
		return this.params;
	}

}
