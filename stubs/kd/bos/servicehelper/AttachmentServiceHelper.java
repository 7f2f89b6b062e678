/*
 * Stand-in for the host platform's attachment service: attachment panels kept in memory.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AttachmentServiceHelper {

	private static final Map<String, List<Map<String, Object>>> PANELS = new ConcurrentHashMap<>();

	/**
	 * Puts an attachment, a map holding its "relativeUrl", into the panel of a record.
	 */
	public static void upload(String formId, Object pkValue, String panel, Map<String, Object> attachment) {
		PANELS.computeIfAbsent(formId + "/" + pkValue + "/" + panel, k -> new ArrayList<>()).add(attachment);
	}

	public static List<Map<String, Object>> getAttachments(String formId, Object pkValue, String panel) {
		return PANELS.getOrDefault(formId + "/" + pkValue + "/" + panel, new ArrayList<>());
	}
}
