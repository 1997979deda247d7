/*
 * Lets controllers store an audit message in a request attribute, which the audit interceptor
 * reads once the request completes.
 */
package ru.galtatra.etp.hsmgui.web;

import javax.servlet.http.HttpServletRequest;

/**
 * Базовый контроллер
 */
public abstract class BaseController {

	public static final String AUDIT_MESSAGE = "auditMessage";

	protected void setAuditAttributes(HttpServletRequest request, String message) {
		request.setAttribute(AUDIT_MESSAGE, message);
	}
}
