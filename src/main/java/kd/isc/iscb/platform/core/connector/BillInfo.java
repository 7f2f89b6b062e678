/*
 * Immutable value that EmailExample.putBill builds and SmtpSender.send receives; the id is kept as
 * text, "1" for a record saved with key 1L.
 */
package kd.isc.iscb.platform.core.connector;

/**
 * A bill whose attachments go into a mail: its entity, its id, its multi-select attachment field
 * and its attachment panel.
 */
public class BillInfo {

	private final String entityName;

	private final String id;

	private final String attField;

	private final String attPanel;

	public BillInfo(String entityName, String id, String attField, String attPanel) {
		this.entityName = entityName;
		this.id = id;
		this.attField = attField;
		this.attPanel = attPanel;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getId() {
		return id;
	}

	public String getAttField() {
		return attField;
	}

	public String getAttPanel() {
		return attPanel;
	}
}
