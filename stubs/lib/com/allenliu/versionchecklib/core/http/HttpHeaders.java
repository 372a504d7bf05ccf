// Stand-in for versionchecklib's HttpHeaders (library not served here): the request headers of the version check.
package com.allenliu.versionchecklib.core.http;

import java.util.LinkedHashMap;

/**
 * Header name to value, sent in insertion order.
 */
public class HttpHeaders extends LinkedHashMap<String, String> {
}
