package com.pelvaro.client.browse.http;

/**
 * NFuse protocol message requesting name-address resolution.
 * 
 */
class AddressRequest extends NFuseMessage {
	private String xml;

	private static final String clientAddressElement = attributeElement(
			"ClientAddress", "addresstype", "dns-port", null);

	private static final String serverAddressElement = attributeElement(
			"ServerAddress", "addresstype", "dns-port", null);

	private static final String altFlagsElement = element("Flags", "alt-addr");

	private static final String flagsElement = element("Flags", null);

	static AddressRequest PROTOCOL_INFO_REQUEST = new AddressRequest(
			"RequestProtocolInfo", new String[] { attributeElement(
					"ServerAddress", "addresstype", "dns-port", null) });

	/**
	 * @param rootTag
	 *            outermost XML tag of request
	 * @param subTags
	 *            straight sequence of sub-tags
	 */
	AddressRequest(String rootTag, String[] subTags) {
		StringBuffer xmlBuf = new StringBuffer(openTag(rootTag));
		
		if (subTags != null) {
			for (int i = 0; i < subTags.length; i++) {
				xmlBuf.append(subTags[i]).append("\r\n");
			}
		}	
		xmlBuf.append(closeTag(rootTag));
		
		xml = xmlBuf.toString();
	}
	
	static AddressRequest newAddressRequest(
			String name, 
			boolean useAlternateAddress,
			String clientName,
			AuthInfo credentials) {
		return new AddressRequest(
						"RequestAddress",
						addressElements(
								name,
								useAlternateAddress, 
								clientName,
								credentials));
	}

	/**
	 * Create a set of XML elements for a name-address resolution request
	 * optionally containing a set of credentials.
	 * 
	 * @param name
	 *            server name
	 * @param useAlternateAddress
	 *            if true alternate address will be requested, if false primary
	 *            address will be requested
	 * @param clientName
	 *            NetBIOS name of the client
	 * @param credentials
	 *            if non-null, includes credentials, otherwise includes empty
	 *            credentials
	 */
	private static String[] addressElements(String name,
			boolean useAlternateAddress, String clientName, AuthInfo credentials) {
		String[] rqElements = new String[credentials != null ? 6 : 5];

		rqElements[0] = element(
				"Name", "\r\n" 
				        + element("UnspecifiedName", name)
						+ "\r\n");

		rqElements[1] = element("ClientName", clientName);
		rqElements[2] = clientAddressElement;
		rqElements[3] = serverAddressElement;
		rqElements[4] = useAlternateAddress ? altFlagsElement : flagsElement;

		if (credentials != null) {
			rqElements[5] = credentialsElement(credentials);
		}

		return rqElements;
	}

	private static String credentialsElement(AuthInfo credentials) {
		String xmlCredentials = null;
		String username;
		String password;
		String passwordEncoding;
		String domain;
		String domainType;

		switch (credentials.getState()) {
		case 0: // user name, password and domain
			username = credentials.getUser();
			password = credentials.getPassword();
			passwordEncoding = credentials.getContext();
			domain = credentials.getDomain();
			domainType = credentials.getOsType();

			xmlCredentials = element(
					"Credentials",


					element("UserName", username) + 			   
					"\r\n" +

					attributeElement("Password", "encoding", passwordEncoding,
							password) + "\r\n" + attributeElement("Domain",
							"type", domainType,
									domain) + "\r\n"
					);
			break;

		case 1: // anonymous user
			xmlCredentials = element("Credentials", element("AnonymousUser",
					null));
			break;

		default: // Empty credentials for no credentials
			xmlCredentials = element("Credentials", null);
			break;
		}

		return xmlCredentials;
	}

	/**
	 * Creates a request for information about the protocol.
	 */
	static AddressRequest protocolInfoRequest() {
		return PROTOCOL_INFO_REQUEST;
	}

	public String toString() {
		return header() + xml + footer();
	}
}
