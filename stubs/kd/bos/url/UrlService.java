/*
 * Stand-in for the host platform's URL service: the attachment base URL comes from the system
 * property attachment.url.base.
 */
package kd.bos.url;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlService {

	public static String getAttachmentFullUrl(String relativeUrl) {
		try {
			return System.getProperty("attachment.url.base", "http://localhost:8080/attachment/") + URLEncoder.encode(relativeUrl, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
