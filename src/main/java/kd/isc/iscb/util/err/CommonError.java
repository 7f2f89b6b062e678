/*
 * Each constant pairs a format text with its resource id; create loads the text, fills %1$s from
 * args and wraps the cause.
 */
package kd.isc.iscb.util.err;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Common errors, each creating the exception to throw from its text and arguments.
 */
public enum CommonError {

	INVALID_CHARSET("字符集%1$s无效，原因是：", "CommonError_0");

	private final String text;

	private final String resourceId;

	CommonError(String text, String resourceId) {
		this.text = text;
		this.resourceId = resourceId;
	}

	public IscBizException create(Throwable cause, String[] args) {
		// IscBizException appends the cause's message, so args {"X"} gives "字符集X无效，原因是：" followed
		// by that message; cause must be non-null.
		return new IscBizException(String.format(ResManager.loadKDString(text, resourceId, "isc-iscb-util", new Object[0]), (Object[]) args), cause);
	}
}
